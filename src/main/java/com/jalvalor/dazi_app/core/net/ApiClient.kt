/*
 * Sends requests to the typing service and unwraps its errno/info/data envelope. post and get
 * capture a serializer for T and hand off to request. On the IO dispatcher, request builds the URL
 * from the ApiBase plus path and query, adds device headers, encodes any POST body through
 * toJsonElement, and runs the call on the shared client. It then checks the HTTP status and errno
 * and decodes data. Failures surface as ApiException subclasses, and a 401 clears the stored
 * session before throwing.
 */
package com.jalvalor.dazi_app.core.net

import android.util.Log
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.ToastCenter
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.serializer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * - POST 一律 JSON body；GET 走 query。
 * - 只回传 `data`；信封（errno/info/data）只在此拆。
 */
object ApiClient {

    private const val TAG = "DZApi"

    /**
     * Decoding ignores unknown keys and replaces invalid values with field defaults. Encoding
     * leaves out null properties.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()

    /**
     * Being inline with a reified T lets serializer<T>() resolve at the call site, which is why
     * request has to stay public.
     */
    suspend inline fun <reified T : Any?> post(
        path: String,
        base: ApiBase = ApiBase.PHP,
        body: Map<String, Any?> = emptyMap(),
        query: Map<String, String>? = null,
        hideErrorToast: Boolean = false,
    ): T = request(path, base, "POST", body, query, hideErrorToast, serializer<T>())

    suspend inline fun <reified T : Any?> get(
        path: String,
        base: ApiBase = ApiBase.PHP,
        query: Map<String, String>? = null,
        hideErrorToast: Boolean = false,
    ): T = request(path, base, "GET", null, query, hideErrorToast, serializer<T>())

    /** data 为空且期望 EmptyData 时直接返回哨兵，只表示请求成功。 */
    suspend fun <T : Any?> request(
        path: String,
        base: ApiBase,
        method: String,
        body: Map<String, Any?>?,
        query: Map<String, String>?,
        hideErrorToast: Boolean,
        deserializer: KSerializer<T>,
    ): T = withContext(Dispatchers.IO) {
        // toHttpUrl throws IllegalArgumentException for a malformed base plus path, and that
        // exception is not caught here.
        val urlBuilder = (base.url + path).toHttpUrl().newBuilder()
        query?.forEach { (k, v) -> urlBuilder.addQueryParameter(k, v) }

        val req = Request.Builder().url(urlBuilder.build())
        DeviceHeaders.build().forEach { (k, v) -> req.header(k, v) }

        // Only POST carries a body; for GET the body map is ignored, and a null body becomes the
        // JSON object {}.
        if (method == "POST") {
            val jsonBody = json.encodeToString(
                JsonObject.serializer(),
                JsonObject((body ?: emptyMap()).mapValues { (_, v) -> v.toJsonElement() }),
            )
            req.post(jsonBody.toRequestBody("application/json".toMediaType()))
        }

        // Only IOException is caught, and its toast is shown even when hideErrorToast is true.
        val resp = try {
            client.newCall(req.build()).execute()
        } catch (e: IOException) {
            Log.w(TAG, "network fail $method ${base.url}$path", e)
            ToastCenter.show("网络错误，换个网络试试")
            throw ApiException.Network(e)
        }

        resp.use { r ->
            val status = r.code
            // The body is read before any status check so that error branches can show the
            // server's info text.
            val bodyStr = r.body?.string() ?: ""
            // A 401 clears the session and throws without a toast or envelope parsing.
            if (status == 401) {
                UserStore.clearSession()
                throw ApiException.Unauthorized
            }

            // A body that is not JSON, or not a JSON object, leaves env null. With info null and
            // errno -1, a 2xx reply like that ends as Business(-1, null).
            val env: JsonObject? = try {
                json.parseToJsonElement(bodyStr) as? JsonObject
            } catch (e: Exception) {
                null
            }

            val info = (env?.get("info") as? JsonPrimitive)?.contentOrNull

            if (status !in 200..299) {
                Log.w(TAG, "http $status $path body=${bodyStr.take(300)}")
                if (!hideErrorToast) ToastCenter.show(info ?: "请求错误")
                throw ApiException.Http(status, info)
            }
            // A missing or non-integer errno counts as -1, so only an explicit errno 0 reaches
            // data decoding.
            val errno = (env?.get("errno") as? JsonPrimitive)?.intOrNull ?: -1
            if (errno != 0) {
                Log.w(TAG, "errno=$errno $path info=$info body=${bodyStr.take(300)}")
                if (!hideErrorToast) ToastCenter.show(info ?: "请求错误")
                throw ApiException.Business(errno, info)
            }

            val dataEl = env?.get("data") ?: JsonNull
            // For missing or null data, EmptyData is matched by serial name and returned directly.
            // Any other type still goes through decoding, which succeeds only for a nullable T.
            if (dataEl is JsonNull) {
                if (deserializer.descriptor.serialName == EmptyData.serializer().descriptor.serialName) {
                    @Suppress("UNCHECKED_CAST")
                    EmptyData() as T
                } else {
                    try {
                        json.decodeFromJsonElement(deserializer, dataEl)
                    } catch (e: Exception) {
                        throw ApiException.Decoding(e)
                    }
                }
            } else {
                try {
                    json.decodeFromJsonElement(deserializer, dataEl)
                } catch (e: Exception) {
                    Log.w(TAG, "decode fail $path data=${dataEl.toString().take(300)}", e)
                    throw ApiException.Decoding(e)
                }
            }
        }
    }
}

/**
 * Map keys go through toString and unknown types become strings. For example, mapOf(1 to
 * listOf(true, null)) becomes {"1":[true,null]}.
 */
fun Any?.toJsonElement(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is String -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(this.entries.associate { it.key.toString() to it.value.toJsonElement() })
    is List<*> -> JsonArray(this.map { it.toJsonElement() })
    else -> JsonPrimitive(this.toString())
}
