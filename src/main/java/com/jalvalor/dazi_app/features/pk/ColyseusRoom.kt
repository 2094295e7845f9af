/*
 * Builds a socket URL from the seat reservation, then connect opens an OkHttp WebSocket whose
 * callbacks post every frame and close back to the main looper. handleFrame reads the first byte
 * as the frame type and routes the rest to the join, state, patch, data, error or leave handling.
 * isOpen and hasJoined decide whether a closed socket is reported once as onLeave or as onError.
 * stateDecodeFailed is a latch: after any schema decode failure, later patches are dropped.
 */
package com.jalvalor.dazi_app.features.pk

import android.os.Handler
import android.os.Looper
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import okio.ByteString

/**
 * Minimal Colyseus room connection over WebSocket, scoped to what PK needs:
 *
 * - Joins via the seat reservation (sessionId travels in the URL query).
 * - Handshakes the schema, then decodes `ROOM_STATE` / `ROOM_STATE_PATCH`
 *   frames into a [PKRoomState] projection ([ColyseusSchemaDecoder]).
 * - Sends `ROOM_DATA` messages and fires join / leave / error / message
 *   callbacks.
 *
 * The reconnection token is captured but no auto-rejoin loop is run. Incoming
 * frames and socket closes are handled on the main thread.
 */
class ColyseusRoom(reservation: ColyseusSeatReservation) {

    /**
     * Also used as the prefix of reconnectionToken.
     */
    val roomId: String = reservation.roomId
    val sessionId: String = reservation.sessionId

    private val decoder = ColyseusSchemaDecoder()
    private val mainHandler = Handler(Looper.getMainLooper())

    private val socketUrl: String

    private var socket: WebSocket? = null
    /**
     * Set at connect and cleared by leave, a LEAVE_ROOM frame or the first socket close, so
     * handleSocketClosed reports at most once.
     */
    var isOpen = false
        private set
    /**
     * Becomes true only after the JOIN_ROOM frame is handled; it picks onLeave rather than onError
     * on close.
     */
    var hasJoined = false
        private set
    var reconnectionToken: String? = null
        private set
    /**
     * Nothing here resets it, so after a failure even a later successful ROOM_STATE does not
     * re-enable patches.
     */
    var stateDecodeFailed = false
        private set

    var onStateChange: ((PKRoomState) -> Unit)? = null
    var onMessage: ((messageType: String, payload: MsgPackValue?) -> Unit)? = null
    var onError: ((code: Int, message: String) -> Unit)? = null
    var onLeave: (() -> Unit)? = null
    var onJoin: (() -> Unit)? = null

    init {
        // The configured address is "host" or "host:port", whatever publicAddress the response
        // names; the url is ws(s)://host[:port]/processId/roomId?sessionId=..., wss when the
        // endpoint is https.
        val address = reservation.host
        val host: String
        val port: Int?
        val colon = address.indexOf(':')
        // "example.org:2567" gives host "example.org" and port 2567; a non-numeric part such as
        // "example.org:x" gives a null port, so the URL has no port.
        if (colon >= 0) {
            port = address.substring(colon + 1).toIntOrNull()
            host = address.substring(0, colon)
        } else {
            port = null
            host = address
        }
        val base = StringBuilder(if (ColyseusClient.ENDPOINT.startsWith("https")) "wss://" else "ws://")
        base.append(host)
        if (port != null) base.append(':').append(port)
        base.append('/').append(reservation.processId)
        base.append('/').append(reservation.roomId)
        base.append("?sessionId=").append(reservation.sessionId)
        socketUrl = base.toString()
    }

    fun connect() {
        // Set before the socket exists, so a failure before joining still reaches onError through
        // handleSocketClosed.
        isOpen = true
        val request = Request.Builder().url(socketUrl).build()
        socket = ColyseusClient.wsClient.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Only binary frames are handled, since no text onMessage is overridden; decoding
                // runs on the main thread with the callbacks.
                mainHandler.post { handleFrame(bytes.toByteArray()) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoes the server's close code to finish the close handshake; onClosed then
                // follows.
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                mainHandler.post { handleSocketClosed() }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A transport failure is reported exactly like a normal close.
                mainHandler.post { handleSocketClosed() }
            }
        })
    }

    fun sendMessage(type: String, payload: Map<String, Any?>? = null) {
        val buffer = Buffer()
        buffer.writeByte(Frame.ROOM_DATA)
        // The type is written as a msgpack fixstr, so names of 32 bytes or
        // more are not sent.
        val typeBytes = type.toByteArray(Charsets.UTF_8)
        // A fixstr holds at most 31 bytes, so longer types are dropped silently.
        if (typeBytes.size >= 32) return
        // 0xA0 ORed with the length; "move" (4 bytes) gives 0xA4.
        buffer.writeByte(typeBytes.size or 0xA0)
        buffer.write(typeBytes)
        if (payload != null) {
            // Falls back to an empty msgpack map if packing fails.
            val packed = try {
                MessagePack.pack(payload)
            } catch (_: Exception) {
                // 0x80 is an empty msgpack fixmap.
                byteArrayOf(0x80.toByte())
            }
            buffer.write(packed)
        }
        // Before connect or after leave the socket is null and nothing is sent.
        socket?.send(buffer.readByteString())
    }

    fun leave() {
        val ws = socket ?: return
        isOpen = false
        hasJoined = false
        // isOpen is cleared first, so the later onClosed callback returns early and a voluntary
        // leave never fires onLeave.
        socket = null
        // The LEAVE_ROOM byte is queued ahead of the normal close.
        ws.send(ByteString.of(Frame.LEAVE_ROOM.toByte()))
        ws.close(1000, null)
    }

    private fun handleSocketClosed() {
        if (!isOpen) return
        isOpen = false
        if (hasJoined) {
            onLeave?.invoke()
        } else {
            onError?.invoke(-1, "connection closed")
        }
    }

    private fun handleFrame(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        // The type byte is read unsigned; an empty frame was already ignored.
        val frameType = bytes[0].toInt() and 0xFF
        val payload = bytes.copyOfRange(1, bytes.size)
        when (frameType) {
            Frame.JOIN_ROOM -> handleJoinRoom(payload)
            Frame.ROOM_STATE -> {
                try {
                    // A full state decode failure latches stateDecodeFailed and emits nothing.
                    decoder.decodeFullState(payload)
                    emitState()
                } catch (_: Exception) {
                    stateDecodeFailed = true
                }
            }
            Frame.ROOM_STATE_PATCH -> {
                // Patches build on previously decoded state, so they are skipped once decoding is
                // broken.
                if (stateDecodeFailed) return
                try {
                    decoder.decodePatch(payload)
                    emitState()
                } catch (_: Exception) {
                    stateDecodeFailed = true
                }
            }
            Frame.ROOM_DATA -> handleRoomData(payload)
            Frame.ERROR -> {
                val reader = ColyseusByteReader(payload)
                // A missing code falls back to 0 and a missing message to an empty string, so
                // onError still fires.
                val code = try {
                    reader.numberInt()
                } catch (_: Exception) {
                    0
                }
                val message = try {
                    reader.string()
                } catch (_: Exception) {
                    ""
                }
                onError?.invoke(code, message)
            }
            Frame.LEAVE_ROOM -> {
                // Clearing isOpen stops the following socket close from reporting a second time.
                isOpen = false
                socket?.close(1000, null)
                if (hasJoined) onLeave?.invoke()
            }
            else -> Unit
        }
    }

    private fun handleJoinRoom(payload: ByteArray) {
        val reader = ColyseusByteReader(payload)
        // Reconnection token, stored as "roomId:token".
        try {
            // One length byte, then that many UTF-8 bytes; a truncated token leaves
            // reconnectionToken null.
            val len = reader.byte()
            val token = String(reader.read(len), Charsets.UTF_8)
            reconnectionToken = "$roomId:$token"
        } catch (_: Exception) {
            // ignore
        }
        // Serializer id ("schema") + handshake bytes.
        val serializerId = try {
            val len = reader.byte()
            String(reader.read(len), Charsets.UTF_8)
        } catch (_: Exception) {
            ""
        }
        // The remaining bytes go to the handshake only for the "schema" serializer.
        if (serializerId == "schema" && reader.hasMore) {
            try {
                decoder.handshake(reader.bytes.copyOfRange(reader.offset, reader.bytes.size))
            } catch (_: Exception) {
                stateDecodeFailed = true
            }
        }
        // Acknowledges the join with a single JOIN_ROOM byte before hasJoined and onJoin.
        socket?.send(ByteString.of(Frame.JOIN_ROOM.toByte()))
        hasJoined = true
        onJoin?.invoke()
    }

    private fun handleRoomData(payload: ByteArray) {
        val reader = ColyseusByteReader(payload)
        // A numeric type is passed on as its decimal text, for example 3 becomes "3"; a read
        // failure gives "".
        val isString = reader.nextIsString()
        val messageType = try {
            if (isString) {
                reader.string()
            } else {
                reader.numberInt().toString()
            }
        } catch (_: Exception) {
            ""
        }
        // Remaining bytes, if any, are the msgpack payload.
        val data: MsgPackValue? = if (reader.offset < payload.size) {
            try {
                MsgPackReader(payload, reader.offset).decodeValue()
            } catch (_: Exception) {
                null
            }
        } else {
            null
        }
        onMessage?.invoke(messageType, data)
    }

    private fun emitState() {
        // A null snapshot fires no callback.
        decoder.snapshotRoomState()?.let { onStateChange?.invoke(it) }
    }

    private object Frame {
        const val JOIN_ROOM = 10
        const val ERROR = 11
        const val LEAVE_ROOM = 12
        const val ROOM_DATA = 13
        const val ROOM_STATE = 14
        const val ROOM_STATE_PATCH = 15
    }
}
