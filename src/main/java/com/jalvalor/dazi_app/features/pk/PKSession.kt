/*
 * Keeps one PK match session as Compose-observable state and drives it through a Colyseus room.
 * join builds the player payload and picks joinById when pendingRoomId is set, or joinOrCreate
 * otherwise. It binds the callbacks before it stores and connects the room. Those callbacks move
 * status, state and the contest flags, and disconnect clears them back to IDLE. The file also has
 * helpers that edit the selected tab's route stack and a width-based font scale for PK screens.
 */
package com.jalvalor.dazi_app.features.pk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import com.jalvalor.dazi_app.app.AppRoute
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.session.UserStore
import kotlinx.coroutines.CancellationException

/** PK 房间会话单例：持有当前房间及其同步状态。 */
object PKSession {

    enum class Status { IDLE, CONNECTING, CONNECTED, ERROR }

    var contestType: Int by mutableStateOf(1)
    var inviteMode: Boolean by mutableStateOf(false)   // true 时加入私人房间 mobile_private_pk_room
    var pendingRoomId: String? by mutableStateOf(null)  // 非空时按房间号 joinById

    var status: Status by mutableStateOf(Status.IDLE)
        private set
    var state: PKRoomState? by mutableStateOf(null)
        private set

    /** 已收到 startContest 消息 */
    var contestStarted: Boolean by mutableStateOf(false)
        private set
    /** 已收到 endContest（或 roomDissolve）消息 */
    var contestEnded: Boolean by mutableStateOf(false)
        private set
    /** 最近一局的对局结果 */
    var lastResult: PKResult? = null

    var room: ColyseusRoom? by mutableStateOf(null)
        private set

    /**
     * This id and roomId are null until join stores a room, and again after disconnect.
     */
    val mySessionId: String? get() = room?.sessionId

    /** 当前房间号；未连接时为 null */
    val roomId: String? get() = room?.roomId

    val players: Map<String, PKPlayerState> get() = state?.players ?: emptyMap()
    val me: PKPlayerState? get() = mySessionId?.let { players[it] }
    /** 另一方（非我）玩家——1v1 下就是对手 */
    val opponent: PKPlayerState? get() {
        // With no session id there is no "other" player to pick.
        val sid = mySessionId ?: return null
        // Takes the first entry whose key differs from mine; with more than two players, which one
        // comes first depends on the map's iteration order.
        return players.entries.firstOrNull { it.key != sid }?.value
    }

    suspend fun join(mode: Int) {
        // A second join while a room is held does nothing, so disconnect must run first.
        if (room != null) return
        contestType = mode
        status = Status.CONNECTING

        val user = UserStore.userInfo
        val payload: Map<String, Any> =
            mapOf(
                "user_id" to user.userId,
                "name" to user.nickname.ifEmpty { "玩家" },
                "avatar" to user.avatar.ifEmpty { "/static/logo.svg" },
                "token" to UserStore.token.orEmpty(),
                "useBot" to (!inviteMode && pendingRoomId == null),
                "mode" to mode,
            )
        try {
            val newRoom: ColyseusRoom = pendingRoomId?.let { id ->
                ColyseusClient.joinById(id, payload)
            } ?: run {
                val name = if (inviteMode) "mobile_private_pk_room" else "mobile_pk_room"
                ColyseusClient.joinOrCreate(name, payload)
            }
            // An empty room id counts as a failed join: status goes back to IDLE and JoinFailed
            // passes through the catch below to the caller.
            if (newRoom.roomId.isEmpty()) {
                status = Status.IDLE
                throw PKJoinException.JoinFailed
            }
            // bind runs before connect so the handlers are in place when the room starts
            // delivering events.
            bind(newRoom)
            room = newRoom
            newRoom.connect()
        } catch (e: PKJoinException) {
            // Rethrown so join errors reach the caller unchanged instead of falling into the
            // catch-all.
            throw e
        } catch (e: CancellationException) {
            // Cancellation must reach the coroutine, so it is not swallowed by the catch-all.
            throw e
        } catch (_: Exception) {
            // Matchmaking failures end silently in ERROR. A failed join by room number ends in
            // IDLE and raises RoomNotFound. A room whose connect failed is dropped, so a later
            // join tries again.
            room = null
            status = if (pendingRoomId == null) Status.ERROR else Status.IDLE
            if (pendingRoomId != null) throw PKJoinException.RoomNotFound
        }
    }

    /**
     * Does nothing while no room is held.
     */
    fun send(type: String, payload: Map<String, Any?> = emptyMap()) {
        room?.sendMessage(type, payload)
    }

    /**
     * pendingRoomId is cleared so the next join goes back to matchmaking; inviteMode, contestType
     * and lastResult are kept.
     */
    fun disconnect() {
        room?.leave()
        room = null
        state = null
        contestStarted = false
        contestEnded = false
        finishSent = false
        status = Status.IDLE
        pendingRoomId = null
    }

    /**
     * Ensures finishContest goes out at most once per room; only disconnect resets it.
     */
    private var finishSent: Boolean = false

    private fun bind(room: ColyseusRoom) {
        room.onJoin = { status = Status.CONNECTED }
        room.onStateChange = { snapshot ->
            state = snapshot
            // 自己进度达到 100 → 发送一次 finishContest。
            val me = PKSession.me
            if (me != null && me.progress >= 100.0 && !finishSent) {
                finishSent = true
                send("finishContest")
            }
        }
        // Any other message type is ignored.
        room.onMessage = { type, _ ->
            when (type) {
                "startContest" -> { contestStarted = true }
                "endContest" -> { contestEnded = true }
                "roomDissolve" -> { contestEnded = true; state = null }
            }
        }
        // Errors set ERROR but keep room, so join stays a no-op until disconnect.
        room.onError = { _, _ -> status = Status.ERROR }
        // Leaving clears the flags and state but not room or status, so a new join still needs
        // disconnect first.
        room.onLeave = { contestStarted = false; contestEnded = false; state = null }
    }
}

/** 替换当前标签页路由栈的栈顶路由（栈为空时直接压入）。 */
fun pkReplaceTopRoute(route: AppRoute) {
    val stack = AppRouter.stack(AppRouter.selectedTab)
    // The add runs whether or not the stack was empty; the if guards only the removal.
    if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex); stack.add(route)
}
fun pkPopRoutes(count: Int) {
    val stack = AppRouter.stack(AppRouter.selectedTab)
    // minOf caps the pops at the stack size: count 3 on a 2-route stack removes 2, and zero or
    // negative removes nothing.
    repeat(minOf(count, stack.size)) { stack.removeAt(stack.lastIndex) }
}

/** 按屏幕宽度（dp）给出 PK 页面的字体缩放系数。 */
@Composable
fun pkAdaptiveFontScale(): Float {
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Example: 360dp gives 0.9, exactly 414 gives 1.0, and 415 gives 1.1.
    return when {
        screenWidthDp < 350 -> 0.85f
        screenWidthDp < 375 -> 0.9f
        screenWidthDp > 414 -> 1.1f
        else -> 1.0f
    }
}
