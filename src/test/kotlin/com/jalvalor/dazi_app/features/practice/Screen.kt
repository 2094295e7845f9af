/*
 * Shared helpers for the practice tests: idle() runs the main looper, await() polls a condition in
 * real time, loginNew() signs a new user in, and Screen hosts composable content in a plain
 * activity. Screen finds texts and click actions by walking every view under the activity's window
 * and under each dialog that is showing, and collecting the semantics nodes of every compose root
 * it meets. Tests call show() before shows() or click(), and close() to take the activity through
 * to destroyed.
 */
package com.jalvalor.dazi_app.features.practice

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.jalvalor.dazi_app.StandIn
import com.jalvalor.dazi_app.core.service.UserService
import com.jalvalor.dazi_app.core.session.UserStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper [ms] on, plus one frame (with a paused ShadowChoreographer, frames need the clock to move). */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms).plus(ShadowChoreographer.getFrameDelay()))

/** Waits in real time (network on IO threads) while running the main looper. */
fun await(what: String, cond: () -> Boolean) {
    // The limit is 15 s of wall-clock time, not looper time, because the awaited work runs on
    // other threads.
    val end = System.currentTimeMillis() + 15_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
        // Each round also runs the looper for one frame, so results posted back to the main thread
        // get applied.
        idle()
    }
}

/** Logs a new user in by SMS code against the stand-in. */
fun loginNew(phone: String) = runBlocking {
    UserStore.clearSession()
    UserService.sendCode(phone, 1, 1)
    // Waits for this phone's code line on StandIn's console, so smsCode is read only after the
    // code exists.
    await("the SMS") { Regex("SMS code for $phone:").containsMatchIn(StandIn.console) }
    UserStore.applyLoginSession(UserService.login(phone, 1, 1, StandIn.smsCode(phone), null).accessToken)
}

/** A plain ComponentActivity and a minimal semantics driver over its and its dialogs' compose roots. */
class Screen {
    /**
     * setup() brings the activity to resumed before any content is set.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    val activity: ComponentActivity = controller.get()

    fun show(content: @Composable () -> Unit) = apply { activity.setContent(content = content); idle() }
    fun close() { controller.pause().stop().destroy(); idle() }

    private fun nodes(): List<SemanticsNode> {
        // Returns the view followed by all of its descendants, depth first.
        fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        // Dialogs that were shown and then dismissed are left out, so their old content cannot
        // match.
        val windows = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        // true asks for the merged tree, so a clickable node also carries the text of its
        // children, which is what click() depends on.
        return windows.flatMap(::walk).filterIsInstance<RootForTest>().flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
    }

    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    /**
     * Matches by prefix, so "1/4" also finds longer text that begins with it; click() needs the
     * exact text.
     */
    fun shows(text: String) = nodes().any { texts(it).any { t -> t.startsWith(text) } }

    fun click(text: String) {
        // first() throws when no node has both the exact text and a click action.
        nodes().first { text in texts(it) && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        idle()
    }
}
