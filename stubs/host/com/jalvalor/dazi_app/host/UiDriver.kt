/*
 * Turns the host's real-time loop into Robolectric steps. idle moves the shadow clock on to match
 * wall time, runs the main looper's due tasks and forces Compose layout. Every action ends with an
 * idle, so its effects land before the screen is read again. The screen is read from the semantics
 * trees of every shown window, whose views are found by reflection.
 */
package com.jalvalor.dazi_app.host

// Host stand-in (not part of the app): drives the app's Compose screens inside Robolectric the way a person
// would, reading the screen, tapping, typing and pressing keys. Used by the start (Host) and by the tests.

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

class UiDriver(val activity: Activity) {

    /** Real time and the app's clock when the driver starts: from there the app's clock follows real time. */
    private val realStart = System.currentTimeMillis()
    private val clockStart = SystemClock.uptimeMillis()

    /** Moves the app's clock on by the real time elapsed (never back). */
    private fun keepClock() {
        val behind = clockStart + (System.currentTimeMillis() - realStart) - SystemClock.uptimeMillis()
        if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind))
    }

    /**
     * Lets the app run for [ms] milliseconds of real time, its clock in step with real time (moved on before each
     * task). Each frame runs at most a bounded number of due tasks, since an endless animation keeps posting new ones.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 100) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + ms
        do {
            var n = 0
            while (n++ < 200) {
                keepClock()
                val next = looper.nextScheduledTaskTime
                if (next == Duration.ZERO || next.toMillis() > SystemClock.uptimeMillis()) break
                looper.runOneTask()
            }
            keepClock()
            // Nothing draws here, and Compose lays out (and so composes lazy and sub-composed content) on draw.
            composeRoots().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(4)
        } while (System.currentTimeMillis() < end)
    }

    /** Waits (bounded) until [cond] holds, idling the app meanwhile. */
    fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (cond()) return true
            idle(50)
        }
        return cond()
    }

    private fun rootViews(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val inst = wmg.getMethod("getInstance").invoke(null)
        val f = wmg.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (f.get(inst) as List<View>).toList().filter { it.isShown }.ifEmpty { listOf(activity.window.decorView) }
    }

    private fun composeRoots(v: View, out: MutableList<ViewRootForTest>) {
        if (v is ViewRootForTest) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoots(v.getChildAt(i), out)
    }

    private fun composeRoots(): List<ViewRootForTest> =
        mutableListOf<ViewRootForTest>().also { out -> rootViews().forEach { composeRoots(it, out) } }

    private fun transparent(n: SemanticsNode): Boolean = runCatching {
        n.javaClass.getMethod("isTransparent\$ui_release").invoke(n) as Boolean
    }.getOrDefault(false)

    /** Visible semantics nodes of every window, top window last, in tree order. */
    fun nodes(): List<SemanticsNode> {
        val roots = composeRoots()
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            if (transparent(n)) return
            out.add(n)
            n.children.forEach(::walk)
        }
        roots.forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    fun label(n: SemanticsNode): String {
        val c = n.config
        val parts = (c.getOrNull(SemanticsProperties.Text)?.map(AnnotatedString::text).orEmpty()) +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text) +
            c.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        return parts.filter { it.isNotBlank() }.joinToString(" ")
    }

    fun texts(): List<String> = nodes().map(::label).filter { it.isNotEmpty() }

    fun has(text: String) = texts().any { it.contains(text) }

    private fun matches(text: String): List<SemanticsNode> {
        val ns = nodes().filter { label(it).isNotEmpty() }
        return ns.filter { label(it) == text || label(it).split(" ").contains(text) }.ifEmpty { ns.filter { label(it).contains(text) } }
    }

    /**
     * Clicks the element whose text or description is [arg] (exact first, else containing it): the last one on
     * screen, or with a trailing " #N" the N-th. Words of a text that are a link are touched where they are drawn.
     */
    fun tap(arg: String): Boolean {
        val nth = Regex("(.*) #(\\d+)").matchEntire(arg)
        val text = nth?.groupValues?.get(1) ?: arg
        fun <T> List<T>.pick() = if (nth != null) getOrNull(nth.groupValues[2].toInt() - 1) else lastOrNull()
        links(text).pick()?.let { (window, at) -> touch(window, at.x, at.y); return true }
        val n = matches(text).pick() ?: return false
        var c: SemanticsNode? = n
        while (c != null && c.config.getOrNull(SemanticsActions.OnClick) == null) c = c.parent
        // Unlike a finger, this calls the click action of the nearest clickable ancestor directly,
        // so no touch events, press state or gesture detectors take part.
        val action = c?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: return false
        action.invoke()
        idle(150)
        return true
    }

    /** Where [text] is drawn as (part of) a link, in each text that holds it: the window and the point in it. */
    private fun links(text: String): List<Pair<View, Offset>> = composeRoots().flatMap { root ->
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        walk(root.semanticsOwner.unmergedRootSemanticsNode).mapNotNull { n ->
            val s = n.config.getOrNull(SemanticsProperties.Text)?.singleOrNull() ?: return@mapNotNull null
            val start = s.text.indexOf(text)
            if (start < 0 || s.getLinkAnnotations(start, start + text.length).isEmpty()) return@mapNotNull null
            val layouts = mutableListOf<TextLayoutResult>()
            n.config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(layouts)
            val box = layouts.firstOrNull()?.getBoundingBox(start + text.length / 2) ?: return@mapNotNull null
            root.view.rootView to n.positionInWindow + box.center
        }
    }

    /**
     * The elements whose text contains [text], or with no text every element that takes a click, one a line:
     * the centre in window pixels (when on screen), then the text ("(no text)" for a picture).
     */
    fun where(text: String): List<String> {
        val ns = if (text.isEmpty()) nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null } else matches(text)
        return ns.mapIndexed { i, n ->
            val b = n.boundsInWindow
            "#${i + 1} " + (if (b.isEmpty) "(off screen) " else "(${b.center.x.toInt()}, ${b.center.y.toInt()}) ") + label(n).ifEmpty { "(no text)" }
        }
    }

    /** A finger put down and lifted at ([x], [y]) of [window] (by default the top one), through the touch dispatch. */
    fun touch(window: View = rootViews().last(), x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Only a down and an up at one point are sent, with no moves in between, unlike a real
        // finger.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(50)
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle(150)
    }

    /**
     * Lets the app run until [n] frames have passed (bounded by [timeoutMs]), so that a change's recomposition, the
     * effects it starts and the recomposition those cause have all run.
     */
    private fun frames(n: Int = 3, timeoutMs: Long = 2_000) {
        var seen = 0
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                if (++seen < n) Choreographer.getInstance().postFrameCallback(this)
            }
        })
        val end = System.currentTimeMillis() + timeoutMs
        while (seen < n && System.currentTimeMillis() < end) idle(1)
    }

    /**
     * Types [text] into the focused text field, or else the first one, a character at a time as a keyboard does:
     * each onto the field as the app has left it after the one before (its frames and effects run in between).
     * A password field shows its text masked, so its characters are inserted at the cursor, not read back.
     */
    fun input(text: String): Boolean {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val f = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.firstOrNull()
            ?: return false
        for (ch in text) {
            val node = nodes().firstOrNull { it.id == f.id } ?: f
            val insert = node.config.getOrNull(SemanticsActions.InsertTextAtCursor)?.action
            if (SemanticsProperties.Password in node.config && insert != null) insert(AnnotatedString(ch.toString()))
            else node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty() + ch))
            frames()
        }
        idle(150)
        return true
    }

    /** Hands one hardware key press (down and up) to the activity. */
    fun key(code: Int) {
        val t = SystemClock.uptimeMillis()
        // Both events share one timestamp and carry no repeat count, so a held key is never
        // imitated.
        activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
        idle(100)
    }

    fun back() {
        activity.pressBack()
        idle(150)
    }

    private fun Activity.pressBack() {
        (this as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: onBackPressed()
    }

    fun shot(file: File) {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /**
         * The device stand-in: every media source "plays" for half a second, so audio code runs. A looping player
         * plays on, with no more events (Robolectric's own restart would post its next events twice a loop).
         */
        fun setUpDevice() {
            // Frames come as the clock moves on; posting one doesn't move the clock ahead of real time.
            ShadowChoreographer.setPaused(true)
            ShadowMediaPlayer.setMediaInfoProvider {
                // Every source reports a 500 ms duration whatever its real length, and preparing
                // it takes no time, unlike a device's player.
                ShadowMediaPlayer.MediaInfo(500, 0).apply {
                    events.clear()
                    scheduleEventAtOffset(500) { mp, smp -> smp.doStop(); if (!mp.isLooping) smp.invokeCompletionListener() }
                }
            }
        }

        /** A key name as a person writes it (a letter, Enter, Space, Backspace, Tab) to its key code. */
        fun keyCode(name: String): Int = when (name.lowercase()) {
            "enter" -> KeyEvent.KEYCODE_ENTER
            "space" -> KeyEvent.KEYCODE_SPACE
            "backspace" -> KeyEvent.KEYCODE_DEL
            "tab" -> KeyEvent.KEYCODE_TAB
            else -> KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
        }
    }
}
