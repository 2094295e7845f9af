/*
 * Writes a bitmap into the shared images collection as a full-quality JPEG on the IO dispatcher
 * and reports the outcome as a Boolean instead of throwing. It first inserts a MediaStore row,
 * then streams the compressed bytes into the returned Uri. If writing fails, it deletes that row,
 * so a false result leaves no empty album entry behind.
 */
package com.jalvalor.dazi_app.features.mine

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.jalvalor.dazi_app.JalvalorApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves a bitmap as JPEG to the system photo album (MediaStore Images, Pictures/).
 */
object MineAlbumSaver {

    /** @return true = saved successfully. */
    suspend fun save(bitmap: Bitmap): Boolean = withContext(Dispatchers.IO) {
        try {
            val resolver = JalvalorApp.appContext.contentResolver
            val values = ContentValues().apply {
                // The millisecond timestamp makes the file name differ between calls made at
                // different moments.
                put(MediaStore.Images.Media.DISPLAY_NAME, "jalvalor_${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // The relative-path column is only set from API 29 up, where it exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
            }
            // insert yields null when the row cannot be created, and the function then reports
            // false.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return@withContext false
            // An entry whose image was not written is removed again.
            val written = resolver.openOutputStream(uri)?.use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            } ?: false
            if (!written) resolver.delete(uri, null, null)
            written
        } catch (_: Exception) {
            false
        }
    }
}
