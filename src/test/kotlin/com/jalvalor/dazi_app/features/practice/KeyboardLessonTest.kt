/*
 * Drives keyboard lessons end to end under Robolectric: a PracticeEngine loads a lesson, and
 * either a KeyboardTypingModel attached to KeyEventBus or the full KeyboardTypingView fed through
 * HardwareKeyBus receives key names. The first test walks the model from instructions through
 * practice to test and checks indexes, box states and the accuracy that each submit leaves in the
 * practice history. The second checks that a hardware key reaches bus listeners exactly once and
 * that the report card leads on to the next lesson. The third buys VIP and finishes a test that
 * includes a Backspace correction. Each test logs in its own user, and tearDown closes any open
 * screen and clears PayTask.paid.
 */
package com.jalvalor.dazi_app.features.practice

import android.view.KeyEvent
import com.alipay.sdk.app.PayTask
import com.jalvalor.dazi_app.StandIn
import com.jalvalor.dazi_app.app.PracticeRouteParams
import com.jalvalor.dazi_app.core.service.UserService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.HardwareKeyBus
import com.jalvalor.dazi_app.features.practice.KeyboardTypingModel.MainStage
import com.jalvalor.dazi_app.features.practice.KeyboardTypingModel.SubStage
import com.jalvalor.dazi_app.features.vip.runAlipayPurchase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Keyboard (指法) lessons from the stand-in, driven by key names through KeyEventBus and by hardware keys. */
@RunWith(RobolectricTestRunner::class)
class KeyboardLessonTest {
    /**
     * Kept so tearDown can close a screen that a failing test left open; the hardware test clears
     * it once it has closed its own screen.
     */
    private var screen: Screen? = null

    @Before
    fun setUp() {
        StandIn.start()
        // Uses commit rather than apply, so the preference is written synchronously before any
        // lesson view reads it.
        UserStore.prefs.edit().putBoolean("KEYBOARD_MODAL_DONT_REMIND", true).commit()
    }

    @After
    fun tearDown() {
        screen?.close()
        // Cleared so a purchase made in one test does not carry over into the next.
        PayTask.paid = false
    }

    /**
     * Loads synchronously, so every test starts with the lesson data in place; categoryId is the
     * same "14" for every lesson here.
     */
    private fun engine(lessonId: String) = PracticeEngine(PracticeRouteParams(lessonId, categoryId = "14")).also { runBlocking { it.load() } }
    /**
     * Each key is dispatched and then idled on its own, so the model has handled one key before
     * the next one arrives.
     */
    private fun keys(vararg k: String) = k.forEach { KeyEventBus.dispatch(it, false); idle() }
    /**
     * Maps characters to bus key names, with a space becoming "Space"; for example "ff j" is sent
     * as f, f, Space, j.
     */
    private fun type(text: String) = keys(*text.map { if (it == ' ') "Space" else "$it" }.toTypedArray())
    /**
     * The accuracy checks after a second submit on the same lesson depend on the first matching
     * record being the newest; the result is null until a submit exists.
     */
    private fun lastRecord(lessonId: String) = runBlocking { UserService.practiceHistory() }.firstOrNull { it.lessonId == lessonId }

    @Test
    fun lessonRunsInstructionPracticeAndTestAndSubmits() {
        loginNew("13900300001")
        val engine = engine("140101")
        val model = KeyboardTypingModel(engine).apply { attachBus() }
        // Sent before handleStart, so the instruction index has to stay at 0.
        keys("f")
        assertEquals(0, model.instructionModel.index) // not started: keys are not routed
        model.handleStart()
        keys("f", "x")
        assertEquals(1, model.instructionModel.index) // a wrong key does not advance
        // j and Space finish the remaining instruction items, and the sub stage moves on to
        // practice.
        keys("j", "Space")
        assertEquals(SubStage.PRACTICE, model.subStage)

        val practice = model.practiceModel
        keys("f", "j")
        // The first practice key is right and moves charIndex to 1; the second is wrong and only
        // raises errorPulse.
        assertEquals(1 to 1, practice.charIndex to practice.errorPulse)
        type("ff jjj fjf jfj")
        // The 800 ms wait lets the pause after a finished item run out before practiceIndex is
        // read.
        idle(800)
        assertEquals(1, practice.practiceIndex)
        type("ff jj fj jf fj")
        idle(800)
        assertTrue(practice.showComplete)
        model.handlePracticeComplete()
        assertEquals(MainStage.TEST, model.mainStage)
        // f, j and the two 14-character strings make 30 strokes with one wrong key: 29 / 30 is
        // 96.7 %, recorded as 97.0.
        await("the practice submits") { lastRecord("140101")?.accuracy == 97.0 } // 29 of 30 keys

        val test = model.testModel
        keys("Enter", "f", "x") // the start Enter is dropped; x in place of j is an error
        assertEquals(listOf(BoxState.CORRECT, BoxState.ERROR), test.states.take(2))
        type(" jf ff jj")
        idle(500)
        assertEquals(1, test.testIndex)
        type("jfj fjf jjf")
        idle(500)
        assertTrue(test.showFeedback)
        // f, x, the 9 keys of " jf ff jj" and the 11 of "jfj fjf jjf" make 22 strokes with x
        // wrong: 21 / 22 is 95.5 %, reported as 95.
        assertEquals(95, test.statistics.accuracy) // 21 of 22 strokes
        await("the test submits") { lastRecord("140101")?.accuracy == 95.0 }

        // 重练 during the pause after an item: the fresh test stays at its first item.
        test.reset(); test.start()
        type("fj jf ff jj")
        test.reset()
        // The 600 ms wait outlasts the pause after an item, so an advance left over from before
        // the reset would show up in testIndex or showFeedback.
        idle(600)
        assertEquals(0 to false, test.testIndex to test.showFeedback)
        // Paired with the attachBus call above.
        model.teardown()
    }

    @Test
    fun hardwareKeyReachesTheModelOnce() {
        loginNew("13900300002")
        val engine = engine("140101")
        val s = Screen().show { KeyboardTypingView(engine) }.also { screen = it }
        val seen = mutableListOf<String>()
        // A second bus listener that records every key name delivered, which proves that each
        // hardware press turns into exactly one name.
        val id = KeyEventBus.register { seen += it }
        // As MainActivity.dispatchKeyEvent: the bus first, then the activity's own dispatch.
        fun press(code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
            val ev = KeyEvent(it, code)
            // The activity dispatches the key only when HardwareKeyBus returns false, the same
            // order the comment above describes.
            HardwareKeyBus.dispatch(ev) || s.activity.dispatchKeyEvent(ev)
            idle()
        }
        press(KeyEvent.KEYCODE_ENTER) // two captures (view and start overlay) see it
        assertTrue(engine.isStarted)
        assertFalse(s.shows("点击开始"))
        listOf(KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_F).forEach(::press)
        KeyEventBus.unregister(id)
        assertEquals(listOf("Enter", "f", "j", "Space", "f"), seen)
        // Instructions done (50 of the first half) and 1 of 29 practice characters, averaged with the test at 0.
        assertEquals(26, engine.progress)
        // Shadows the class's type(): it presses hardware key codes, looked up as "KEYCODE_" plus
        // the upper-cased character, instead of dispatching names.
        fun type(text: String) = text.forEach { press(if (it == ' ') KeyEvent.KEYCODE_SPACE else KeyEvent.keyCodeFromString("KEYCODE_" + it.uppercaseChar())) }
        type("ff jjj fjf jfj"); idle(800); type("ff jj fj jf fj"); idle(800)
        press(KeyEvent.KEYCODE_ENTER) // 继续/Enter: on to the test, whose first Enter is dropped
        // The test stage drops this first Enter, just as the model test shows.
        press(KeyEvent.KEYCODE_ENTER)
        type("fj jf ff jj"); idle(500); type("jfj fjf jjf"); idle(500)
        assertTrue(s.shows("继续/Enter"))
        press(KeyEvent.KEYCODE_ENTER) // the report card's continue opens the next lesson at its instruction stage
        // Polled because the next lesson loads asynchronously.
        await("the next lesson") { engine.lesson?.title == "D 键和 K 键" }
        idle(100)
        assertFalse(engine.loadFailed)
        assertEquals("140102", engine.lessonId)
        s.close(); screen = null
        // Closing the view has to leave interception off, so later hardware keys are no longer
        // captured.
        assertFalse(HardwareKeyBus.intercept)
    }

    @Test
    fun pinyinPcTestCompletesAndSubmits() {
        loginNew("13900300003")
        val s = Screen().also { screen = it }
        // Set before the purchase so that it succeeds; tearDown clears it.
        PayTask.paid = true
        assertTrue(runBlocking { runAlipayPurchase(s.activity, UserService.skuList().first()) }) // lesson 140103 is VIP
        val engine = engine("140103")
        s.show { KeyboardTypingView(engine) }
        // The test starts by clicking the overlay text instead of pressing Enter.
        s.click("点击开始")
        // 你好，⏎世界。 with a wrong key put right by Backspace
        keys("Enter", "n", "i", "h", "x", "Backspace", "a", "o", ",", "Enter", "s", "h", "i", "j", "i", "e", ".")
        idle(500)
        // 15 counted strokes with x wrong give 14 / 15 = 93.3 %, recorded as 93.0.
        await("the test submits") { lastRecord("140103")?.accuracy == 93.0 } // 14 of 15 strokes
    }
}
