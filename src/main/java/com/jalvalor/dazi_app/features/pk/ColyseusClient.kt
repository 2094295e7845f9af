/*
 * Requests a seat from a Colyseus matchmaking server over HTTP and wraps the result in a
 * ColyseusRoom. Both public entry points call matchmake with a method name that becomes part of
 * the URL path, and post the options map as a JSON object. matchmake runs the blocking OkHttp call
 * on Dispatchers.IO and parses the reply. An error envelope becomes ColyseusException.Matchmake, a
 * malformed reply becomes InvalidResponse, and anything else becomes a ColyseusSeatReservation.
 * wsClient reuses ApiClient's client, with timeouts changed for long-lived sockets.
 */
package com.jalvalor.dazi_app.features.pk

import com.jalvalor.dazi_app.core.net.ApiClient
import com.jalvalor.dazi_app.core.net.toJsonElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * ENDPOINT comes from the system property dazi.match.endpoint (scheme, host and port); the
 * websocket follows its scheme (http -> ws, https -> wss). ENDPOINT_HOST is host[:port] only;
 * every seat reservation connects there, not to an address from the response.
 */
object ColyseusClient {
    /**
     * Trailing slashes are trimmed so the "$ENDPOINT/matchmake/..." URLs below get exactly one
     * slash.
     */
    val ENDPOINT: String = System.getProperty("dazi.match.endpoint", "https://match-ws.example").trimEnd('/')
    private val ENDPOINT_HOST = ENDPOINT.substringAfter("://")

    /**
     * A read timeout of 0 disables it, so an idle socket is not closed; the 15-second pings keep
     * the connection checked instead.
     */
    internal val wsClient: OkHttpClient by lazy {
        ApiClient.client.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .build()
    }

    /** 通过 HTTP matchmake 取得座位，再据此创建房间。 */
    suspend fun joinOrCreate(
        roomName: String,
        options: Map<String, Any?>,
    ): ColyseusRoom {
        val reservation = matchmake("joinOrCreate", roomName, options)
        return ColyseusRoom(reservation)
    }

    /**
     * Here the room id takes the place of the room name in the path.
     */
    suspend fun joinById(
        roomId: String,
        options: Map<String, Any?>,
    ): ColyseusRoom {
        val reservation = matchmake("joinById", roomId, options)
        return ColyseusRoom(reservation)
    }

    private suspend fun matchmake(
        method: String,
        room: String,
        options: Map<String, Any?>,
    ): ColyseusSeatReservation = withContext(Dispatchers.IO) {
        val json = ApiClient.json
        val body = JsonObject(options.mapValues { (_, v) -> v.toJsonElement() })
        val request = Request.Builder()
            .url("$ENDPOINT/matchmake/$method/$room")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .post(json.encodeToString(JsonObject.serializer(), body).toRequestBody("application/json".toMediaType()))
            .build()

        // The body is read whatever the HTTP status is, so a failure reply still reaches the
        // error-envelope check below; a missing body becomes empty text.
        val responseBody = ApiClient.client.newCall(request).execute().use { resp ->
            resp.body?.string().orEmpty()
        }

        // A parse failure and a root that is not an object both end in InvalidResponse.
        val root = try {
            json.parseToJsonElement(responseBody) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: throw ColyseusException.InvalidResponse

        // error envelope
        val errField = root["error"]
        // Only a non-null primitive counts as an error, so "error": null or an object value is
        // ignored. For example, {"error":"full","code":4212} throws Matchmake(4212, "full"), and a
        // missing code gives 0.
        if (errField is JsonPrimitive && errField !is JsonNull) {
            val message = errField.contentOrNull ?: "matchmake error"
            val code = (root["code"] as? JsonPrimitive)?.intOrNull ?: 0
            throw ColyseusException.Matchmake(code, message)
        }

        // roomId and processId are read from the nested room object, while sessionId and
        // reconnectionToken are top-level; publicAddress and reconnectionToken are optional.
        val roomJson = root["room"] as? JsonObject ?: throw ColyseusException.InvalidResponse
        val reservation = ColyseusSeatReservation(
            roomId = (roomJson["roomId"] as? JsonPrimitive)?.contentOrNull
                ?: throw ColyseusException.InvalidResponse,
            processId = (roomJson["processId"] as? JsonPrimitive)?.contentOrNull
                ?: throw ColyseusException.InvalidResponse,
            sessionId = (root["sessionId"] as? JsonPrimitive)?.contentOrNull
                ?: throw ColyseusException.InvalidResponse,
            // always connect via the configured host
            host = ENDPOINT_HOST,
            publicAddress = (roomJson["publicAddress"] as? JsonPrimitive)
                ?.takeUnless { it is JsonNull }?.contentOrNull,
            reconnectionToken = (root["reconnectionToken"] as? JsonPrimitive)
                ?.takeUnless { it is JsonNull }?.contentOrNull,
        )

        reservation
    }
}
