/*
 * Decodes the image at a content URI into a bitmap and re-encodes it as quality-80 JPEG, returning
 * null on any failure.
 */
package com.jalvalor.dazi_app.features.mine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

internal fun readImageBytes(context: Context, uri: Uri): ByteArray? {
    return try {
        val stream = context.contentResolver.openInputStream(uri) ?: return null
        stream.use {
            // Non-image data yields null here, and the use block still closes the stream.
            val bitmap = BitmapFactory.decodeStream(it) ?: return@use null
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.toByteArray()
        }
    } catch (e: Exception) {
        null
    }
}
