package com.jalvalor.dazi_app.host

// Host stand-in (not part of the app): the start's launcher. Android here is Robolectric: this builds
// MainActivity with the app's own manifest and resources, then reads commands from standard input, one a line,
// and after each prints the texts now on screen. Commands: texts, tap TEXT, input TEXT, key NAME, back,
// wait MS, shot FILE, quit.

import com.jalvalor.dazi_app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Host {
    @Test
    fun run() {
        UiDriver.setUpDevice()
        val ui = UiDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        ui.idle(500)
        show(ui)
        for (raw in System.`in`.bufferedReader().lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            println("> $line")
            val ok = when (cmd) {
                "texts" -> true
                "tap" -> ui.tap(arg)
                "input" -> ui.input(arg)
                "key" -> UiDriver.keyCode(arg).let { if (it == 0) false else { ui.key(it); true } }
                "back" -> { ui.back(); true }
                "wait" -> { ui.idle(arg.toLongOrNull() ?: 500); true }
                "shot" -> { ui.shot(File(arg)); true }
                "quit" -> break
                else -> false
            }
            if (!ok) println("(not done: $line)")
            show(ui)
        }
    }

    private fun show(ui: UiDriver) {
        println("---- screen ----")
        ui.texts().forEach(::println)
        println("----------------")
        System.out.flush()
    }
}
