/*
 * Plays a PK contest through the routed waiting and contest screens against StandIn's bot. It
 * checks what the client sent on its room socket, the result, the rank list and the contest
 * record. A second test covers the waiting room while signed out, then signing in, cancelling and
 * leaving by back; a third checks the room socket's URL. PKSession and AppRouter are singletons,
 * so setUp disconnects any room and clears the PK flags, and close ends the shown activity after
 * each test.
 */
package com.jalvalor.dazi_app.features.pk

import com.jalvalor.dazi_app.app.AppRoute
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.app.RouteDestination
import com.jalvalor.dazi_app.core.model.ContestRecord
import com.jalvalor.dazi_app.core.net.ApiClient
import com.jalvalor.dazi_app.core.service.RankService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.features.TabTests
import com.jalvalor.dazi_app.features.TabTests.waitFor
import com.jalvalor.dazi_app.host.UiDriver
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.WebSocket
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import java.lang.reflect.Proxy

/** A PK contest against the stand-in's bot, from the waiting room to the rank list and contest record; cancelling. */
@RunWith(RobolectricTestRunner::class)
class PKContestTest {
    @Before
    fun setUp() {
        TabTests.reset()
        PKSession.disconnect()
        PKSession.inviteMode = false
        AppRouter.loginFromPK = false
    }

    @After
    fun tearDown() = TabTests.close()

    /** Shows the top route of the current tab as the app does, so PKWaiting replaces itself by PKContest. */
    private fun showRoute(route: AppRoute) = AppRouter.push(route).let {
        TabTests.show { AppRouter.stack(AppRouter.selectedTab).lastOrNull()?.let { RouteDestination(it) } }
    }

    /** The room message types the client sends, read off its socket. */
    private fun spySends(room: ColyseusRoom): List<String> {
        val sent = mutableListOf<String>()
        // Reflection swaps the private socket for a proxy that records each send and passes every
        // call on to the real socket, so the room behaves as before.
        val f = ColyseusRoom::class.java.getDeclaredField("socket").apply { isAccessible = true }
        val real = f.get(room) as WebSocket
        f.set(room, Proxy.newProxyInstance(WebSocket::class.java.classLoader, arrayOf(WebSocket::class.java)) { _, m, args ->
            val b = (args?.firstOrNull() as? ByteString)?.toByteArray()
            // Only send calls with a ByteString whose first byte is 13 are kept; the message type
            // is read from offset 2, with its length taken from the low five bits of the second
            // byte.
            if (m.name == "send" && b != null && b.size > 1 && b[0].toInt() == 13) sent += String(b, 2, b[1].toInt() and 0x1F)
            m.invoke(real, *(args ?: emptyArray()))
        })
        return sent
    }

    @Test
    fun botMatchTypedToVictoryReachesRankAndRecord() {
        TabTests.signIn("13900110001")
        val me = UserStore.userInfo.userId
        val ui = showRoute(AppRoute.PKWaiting(1))

        // useBot: the stand-in's bot joins the lone player, the waiting room shows it and moves to the contest.
        assertTrue(ui.waitUntil { PKSession.players.size == 2 })
        // The bot is the player with user id 0.
        val bot = PKSession.opponent!!
        assertEquals(0, bot.userId)
        ui.waitFor(bot.name)
        assertTrue(ui.waitUntil { AppRouter.stack(AppRouter.selectedTab).lastOrNull() == AppRoute.PKContest(1) })
        val sent = spySends(PKSession.room!!)

        // The room state's lessonList is a JSON array holding the words to type, ten in this
        // contest.
        val words = ApiClient.json.parseToJsonElement(PKSession.state!!.lessonList).jsonArray.map { it.jsonPrimitive.content }
        assertEquals(10, words.size)
        ui.waitFor("第 1/10 个")
        // A wrong word submitted (keyboard action) is marked and does not count; the field is then cleared.
        ui.input(words[1])
        field(ui).config[SemanticsActions.OnImeAction].action!!()
        ui.waitFor("错误，请重新输入")
        ui.waitFor("第 1/10 个")
        field(ui).config[SemanticsActions.SetText].action!!(AnnotatedString(""))
        ui.idle(150)
        // Each right word is taken as typed and the field empties for the next one.
        words.forEachIndexed { i, w ->
            ui.waitFor("第 ${i + 1}/10 个")
            ui.input(w)
        }
        // Own progress reaches 100 from the room state; the client confirms with finishContest once.
        assertTrue(ui.waitUntil { (PKSession.me?.progress ?: 0.0) >= 100.0 })
        assertTrue(ui.waitUntil { "finishContest" in sent })
        // One progress message per word: ten for the right words and none for the wrong one.
        assertEquals(10, sent.count { it == "progress" })
        // endContest → the result: first to finish all words wins.
        ui.waitFor("胜利")
        val r = PKSession.lastResult!!
        assertEquals(PKResult.Kind.VICTORY, r.kind)
        assertEquals(10, r.myCount)
        assertTrue(r.opponentCount < 10)
        ui.idle(300)
        // Another 300 ms later, finishContest has still been sent only once.
        assertEquals(1, sent.count { it == "finishContest" })

        // The stored result: score = words + 10 for the win.
        val rank = runBlocking { RankService.contestRankList(2) }
        val row = rank.topRanks.single { it.userId == me }
        assertEquals(1, row.totalWins)
        // The score traces as 10 words plus 10 for the win, which gives 20.
        assertEquals(20, row.totalScore)
        assertEquals(1, rank.userPosition)
        runBlocking { UserStore.refreshUserInfo() }
        assertEquals(ContestRecord(1, 1, 20, 100.0), UserStore.userInfo.contestRecord)
    }

    /**
     * single fails if the screen shows more or fewer than one editable field.
     */
    private fun field(ui: UiDriver) = ui.nodes().single { it.config.getOrNull(SemanticsActions.SetText) != null }

    @Test
    fun waitingRoomAsksForLoginThenJoinsAndCancelLeavesTheRoom() {
        // Every sound "plays" and a looping one plays on, as on the start's device stand-in.
        ShadowMediaPlayer.setMediaInfoProvider {
            // Every source gets a 500 ms length and no preparation delay, and its default events
            // are replaced by one stop at 500 ms.
            ShadowMediaPlayer.MediaInfo(500, 0).apply { events.clear(); scheduleEventAtOffset(500) { _, smp -> smp.doStop() } }
        }
        val ui = showRoute(AppRoute.PKWaiting(1))
        // Signed out: no join, the login sheet opens for PK.
        assertTrue(AppRouter.showLogin && AppRouter.loginFromPK)
        // No join was attempted, so no room is held.
        assertNull(PKSession.room)

        // Signing in restarts the join.
        TabTests.signIn("13900110002")
        assertTrue(ui.waitUntil { PKSession.status == PKSession.Status.CONNECTED && PKSession.players.size == 1 })
        ui.waitFor("匹配中...")
        assertTrue(ui.tap("取消匹配"))
        assertNull(PKSession.room)
        // Cancelling takes the waiting route off the stack and leaves the tab's stack empty.
        assertTrue(AppRouter.stack(AppRouter.selectedTab).isEmpty())
        ui.idle(500)

        // The room lost its player: the next player matchmaking starts alone in a new room, not with a leftover.
        TabTests.signIn("13900110003")
        // The stack is now empty and no waiting screen is shown, so the join is started directly.
        runBlocking { PKSession.join(1) }
        assertTrue(ui.waitUntil { PKSession.players.isNotEmpty() })
        assertEquals(listOf(UserStore.userInfo.userId), PKSession.players.values.map { it.userId })
        assertFalse(PKSession.contestStarted)
        PKSession.disconnect()

        // Leaving the waiting room by system back stops its looping music and leaves the room.
        val music = PKAudioManager::class.java.getDeclaredField("players").apply { isAccessible = true }.get(PKAudioManager) as Map<*, *>
        AppRouter.push(AppRoute.PKWaiting(1))
        assertTrue(ui.waitUntil { PKSession.status == PKSession.Status.CONNECTED && "bgm6.mp3" in music })
        // pop removes the waiting route as system back would; leaving the screen must release the
        // music and disconnect the room.
        AppRouter.pop()
        ui.idle(100)
        assertFalse("bgm6.mp3" in music)
        assertNull(PKSession.room)
    }

    @Test
    fun roomSocketGoesToTheConfiguredHostWhateverAddressTheServerNames() {
        val room = ColyseusRoom(ColyseusSeatReservation("r1", "p1", "s1", host = "127.0.0.1:2567", publicAddress = "public.example:443", reconnectionToken = null))
        val url = ColyseusRoom::class.java.getDeclaredField("socketUrl").apply { isAccessible = true }.get(room) as String
        // The URL uses the reservation's host although a public address is given. Traced with the
        // values above, the second value comes before the first in the path and the third is the
        // sessionId. The scheme is cut off, so it is not checked.
        assertEquals("127.0.0.1:2567/p1/r1?sessionId=s1", url.substringAfter("://"))
    }
}
