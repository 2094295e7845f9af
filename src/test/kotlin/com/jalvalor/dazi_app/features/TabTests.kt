/*
 * Helpers shared by the feature tests, all working on singletons (StandIn, UserStore, AppRouter,
 * ToastCenter) that live across tests in one JVM. reset returns them to a signed-out typing home,
 * and signIn logs in by SMS straight through ApiClient. show puts one composable on a bare
 * ComponentActivity and keeps its controller, which close must end in @After. await and waitFor
 * poll while the main looper runs.
 */
package com.jalvalor.dazi_app.features

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.jalvalor.dazi_app.StandIn
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.net.ApiClient
import com.jalvalor.dazi_app.core.net.EmptyData
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.host.UiDriver
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Shared set-up of the tab tests: a clean session and router, SMS sign-up, one screen on a bare activity. */
object TabTests {
    fun reset() {
        StandIn.start()
        UserStore.clearSession()
        AppRouter.relaunchToTypingHome()
        AppRouter.showLogin = false
        AppRouter.practiceSession = null
        ToastCenter.hide()
    }

    fun signIn(phone: String) = runBlocking {
        ApiClient.post<EmptyData>("/mp/send-sms-code", body = mapOf("phone" to phone))
        // The stand-in prints the code on its console, which may reach us just after its answer.
        var code: String? = null
        // Up to 50 tries 100 ms apart, about 5 s in all: smsCode throws until the code is on the
        // console, and once code is set the remaining iterations do nothing.
        repeat(50) { if (code == null) code = runCatching { StandIn.smsCode(phone) }.getOrElse { Thread.sleep(100); null } }
        val login = ApiClient.post<JsonObject>("/mp/login", body = mapOf("phone" to phone, "type" to 1, "code" to code))
        // jsonPrimitive.content yields the token without JSON quotes; the !! fails the test if
        // login answered without an access_token.
        UserStore.applyLoginSession(login["access_token"]!!.jsonPrimitive.content)
    }

    private var shown: ActivityController<ComponentActivity>? = null

    fun show(content: @Composable () -> Unit): UiDriver {
        // setup() takes the activity through create, start and resume before the content is set on
        // it.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown = it }
        controller.get().setContent(content = content)
        return UiDriver(controller.get()).also { it.idle(100) }
    }

    /**
     * Call in @After. Compose's main dispatcher is one per JVM sandbox; a dispatch still queued when Robolectric
     * clears the main looper after a test leaves it waiting for good, so no later test's effects run. Ending the
     * screen and running the looper empties it.
     */
    fun close() {
        shown?.pause()?.stop()?.destroy()
        shown = null
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Waits up to 15 s in real time for [cond], running the main looper meanwhile. */
    fun await(what: String, cond: () -> Boolean) {
        // The deadline is real time, not looper time, because the awaited answers come back from
        // network calls off the main thread. Each pass sleeps 10 ms, then runs everything the
        // looper has due.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * On failure the message lists every text on screen, showing what appeared instead.
     */
    fun UiDriver.waitFor(text: String) = check(waitUntil { has(text) }) { "\"$text\" not shown: ${texts()}" }
}
