/*
 * Turns a picked image URI into JPEG bytes off the main thread, then either passes them to
 * uploadAvatar or shows a toast on failure.
 */
package com.jalvalor.dazi_app.features.mine

import android.content.Context
import android.net.Uri
import com.jalvalor.dazi_app.core.ui.ToastCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickImage(
    context: Context,
    uri: Uri,
    scope: CoroutineScope
) {
    val bytes = withContext(Dispatchers.IO) {
        readImageBytes(context, uri)
    }
    // Null covers both unreadable streams and undecodable images.
    if (bytes == null) {
        ToastCenter.show("选择图片失败")
        return
    }
    uploadAvatar(scope, bytes)
}
