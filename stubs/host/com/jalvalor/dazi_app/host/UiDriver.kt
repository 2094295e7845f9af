package com.jalvalor.dazi_app.host

// Host stand-in (not part of the app): drives the app's Compose screens inside Robolectric the way a person
// would, reading the screen, tapping, typing and pressing keys. Used by the start (Host) and by the tests.

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

class UiDriver(val activity: Activity) {

    /**
     * Lets the app run for [ms] milliseconds: 16 ms frames on the main looper, and real time for the network.
     * Each frame runs at most a bounded number of due tasks, since an endless animation keeps posting new ones.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 100) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + ms
        do {
            val due = SystemClock.uptimeMillis() + 16
            var n = 0
            while (n++ < 200) {
                val next = looper.nextScheduledTaskTime
                if (next == Duration.ZERO || next.toMillis() > due) break
                looper.runOneTask()
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(due - SystemClock.uptimeMillis()).coerceAtLeast(Duration.ZERO))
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

    /** Clicks the element whose text or description is [text] (exact first, else containing it). */
    fun tap(text: String): Boolean {
        val ns = nodes().filter { label(it).isNotEmpty() }
        val n = ns.lastOrNull { label(it) == text || label(it).split(" ").contains(text) }
            ?: ns.lastOrNull { label(it).contains(text) } ?: return false
        var c: SemanticsNode? = n
        while (c != null && c.config.getOrNull(SemanticsActions.OnClick) == null) c = c.parent
        val action = c?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: return false
        action.invoke()
        idle(150)
        return true
    }

    /** Types [text] into the focused text field, or else the first one. */
    fun input(text: String): Boolean {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val f = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.firstOrNull()
            ?: return false
        // One character at a time, as a keyboard types, each read back from the field.
        for (ch in text) {
            val node = nodes().firstOrNull { it.id == f.id } ?: f
            val old = node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
            node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(old + ch))
            idle(30)
        }
        idle(150)
        return true
    }

    /** Hands one hardware key press (down and up) to the activity. */
    fun key(code: Int) {
        val t = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
        idle(100)
    }

    fun back() {
        activity.onBackPressedDispatcherCompat()
        idle(150)
    }

    private fun Activity.onBackPressedDispatcherCompat() {
        (this as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: onBackPressed()
    }

    fun shot(file: File) {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** The device stand-in: every media source "plays" for half a second, so audio code runs. */
        fun setUpDevice() {
            org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider {
                org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0)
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
