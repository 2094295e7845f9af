/*
 * Sends avatar bytes to the server as a multipart form and returns the image URL that the server
 * reports. upload builds the form, adds the device headers and runs a blocking OkHttp call on the
 * IO dispatcher. It then passes the body text to parseUploadedAvatar, which tries several JSON
 * layouts in turn. A non-2xx status or a body without a usable URL both surface as
 * UploadException, while network errors from execute propagate unchanged.
 */
package com.jalvalor.dazi_app.features.mine

import com.jalvalor.dazi_app.core.net.ApiBase
import com.jalvalor.dazi_app.core.net.ApiClient
import com.jalvalor.dazi_app.core.net.DeviceHeaders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads avatar JPEG as multipart form and extracts the server URL from the JSON body.
 */
object MineAvatarUploader {

    /**
     * The message holds either the HTTP status or a note that the avatar address is missing.
     */
    class UploadException(message: String) : Exception(message)

    suspend fun upload(imageData: ByteArray, userId: Int): String {
        return withContext(Dispatchers.IO) {
            val multipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user", userId.toString())
                .addFormDataPart(
                    "file",
                    "avatar.jpg",
                    imageData.toRequestBody("image/jpeg".toMediaType()),
                )
                .build()
            val request = Request.Builder()
                .url(ApiBase.GO.url + "/v1/user/upload-avatar")
                .post(multipart)
                .apply {
                    // Each pair from DeviceHeaders.build() goes through header(), which replaces
                    // any earlier value for the same name.
                    DeviceHeaders.build().forEach { (k, v) -> header(k, v) }
                }
                .build()

            // use closes the response on both the normal return and the throw.
            ApiClient.client.newCall(request).execute().use { response ->
                if (response.code !in 200..299) {
                    throw UploadException("HTTP ${response.code}")
                }
                // A missing body becomes an empty string, which fails to parse and so ends in the
                // missing-address exception below.
                val rawRemote = response.body?.string().orEmpty()
                val remote = parseUploadedAvatar(rawRemote)
                if (remote.isNullOrEmpty()) {
                    throw UploadException("上传响应缺少头像地址")
                }
                remote
            }
        }
    }

    /**
     * Returns the first non-empty string in this order: top-level url, top-level avatar, data as a
     * plain string, data.avatar, then data.url. For example, {"data":{"url":"x"}} yields "x", and
     * {"url":"","avatar":"y"} yields "y". Text that is not a JSON object yields null.
     */
    private fun parseUploadedAvatar(text: String): String? {
        val obj = try {
            ApiClient.json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            return null
        }
        obj["url"]?.primitiveContent()?.let { return it }
        obj["avatar"]?.primitiveContent()?.let { return it }
            ?: obj["data"]?.let { data ->
                when (data) {
                    is JsonPrimitive ->
                        data.primitiveContent()?.let { return it }
                    is JsonObject -> {
                        data["avatar"]?.primitiveContent()?.let { return it }
                        data["url"]?.primitiveContent()?.let { return it }
                    }
                    else -> Unit
                }
            }
        return null
    }

    /**
     * Only primitives count, and numbers or booleans come back as their text; objects, arrays,
     * JSON null and empty strings all give null.
     */
    private fun JsonElement.primitiveContent(): String? {
        val p = this as? JsonPrimitive ?: return null
        return p.contentOrNull?.takeIf { it.isNotEmpty() }
    }
}
