/*
 * Runs the app as a scripted session. A daemon thread queues the lines read from standard input.
 * While none is waiting, the loop idles the app in 16 ms steps and settles launched intents. It
 * then runs each command, settles intents again and prints the screen.
 */
package com.jalvalor.dazi_app.host

// Host stand-in (not part of the app): the start's launcher. Android here is Robolectric: this builds
// MainActivity with the app's own manifest and resources, then reads commands from standard input, one a line,
// and after each prints the texts now on screen; between commands the app runs on in real time. Commands: texts,
// tap TEXT [#N], where [TEXT], touch X Y, input TEXT, key NAME, back, wait MS, shot FILE, wechat [CODE],
// pick FILE, quit (see the README). What the app hands to the system (a web page, a share sheet) is printed.

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import com.jalvalor.dazi_app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp") // a phone's screen
class Host {
    /** The code the WeChat stand-in answers sign-in requests with, once `wechat` has put it in place. */
    private var wechatCode: String? = null

    @Test
    fun run() {
        UiDriver.setUpDevice()
        val ui = UiDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        ui.idle(500)
        show(ui)
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().lineSequence().forEach(lines::put)
            lines.put("quit")
        }
        while (true) {
            val line = lines.poll()?.trim()
            if (line == null) { ui.idle(16); startedActivities(ui); continue }
            if (line.isEmpty() || line.startsWith("#")) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            println("> $line")
            val ok = when (cmd) {
                "texts" -> true
                "tap" -> ui.tap(arg)
                "where" -> { ui.where(arg).forEach(::println); true }
                "touch" -> arg.split(' ').mapNotNull(String::toFloatOrNull).takeIf { it.size == 2 }
                    ?.let { ui.touch(x = it[0], y = it[1]); true } ?: false
                "input" -> ui.input(arg)
                "key" -> UiDriver.keyCode(arg).let { if (it == KeyEvent.KEYCODE_UNKNOWN) false else { ui.key(it); true } }
                "back" -> { ui.back(); true }
                "wait" -> { ui.idle(arg.toLongOrNull() ?: 500); true }
                "shot" -> { ui.shot(File(arg)); true }
                "wechat" -> { WechatStandIn.install(); wechatCode = arg.ifEmpty { "wx-code-start" }; true }
                "pick" -> pick(ui.activity, File(arg))
                "quit" -> break
                else -> false
            }
            if (!ok) println("(not done: $line)")
            startedActivities(ui)
            show(ui)
        }
    }

    /**
     * The activities the app started: a sign-in request to WeChat is answered by the WeChat stand-in once it is
     * in place; what no activity of the app handles is printed, as the system would show it.
     */
    private fun startedActivities(ui: UiDriver) {
        val app = shadowOf(ui.activity.application)
        while (true) {
            val intent = app.nextStartedActivity ?: return
            val code = wechatCode
            if (code != null && intent.component?.packageName == WechatStandIn.PACKAGE) {
                println("(WeChat stand-in: sign-in approved)")
                WechatStandIn.approve(intent, code)
                ui.idle(150)
            } else if (ui.activity.packageManager.resolveActivity(intent, 0)?.activityInfo?.packageName != ui.activity.packageName) {
                // Where a device would open another app or a chooser, the intent is only printed
                // and nothing is launched.
                println("(to the system) " + describe(intent))
            }
        }
    }

    private fun describe(intent: Intent): String {
        @Suppress("DEPRECATION")
        val inner = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        val parts = listOfNotNull(intent.action, intent.dataString, intent.type, intent.getCharSequenceExtra(Intent.EXTRA_TITLE),
            intent.getStringExtra(Intent.EXTRA_TEXT))
        return parts.joinToString(" ") + (inner?.let { " -> " + describe(it) } ?: "")
    }

    /** Answers the open photo picker with the picture [file], as the system picker hands back the one picked. */
    private fun pick(activity: Activity, file: File): Boolean {
        if (!file.isFile) return false
        val request = shadowOf(activity).nextStartedActivityForResult ?: return false
        // The result carries a file: Uri for the given path, where the system picker hands back a
        // content: Uri.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
        return true
    }

    private fun show(ui: UiDriver) {
        println("---- screen ----")
        ui.texts().forEach(::println)
        println("----------------")
        System.out.flush()
    }
}
