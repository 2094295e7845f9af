/*
 * Types lessons of every content type to their report cards through the models their views build,
 * handing each keystroke to handleInput as the hidden field's whole new value. Time comes from the
 * paused main looper: pass() moves its clock, and the instrumented package's
 * System.currentTimeMillis reads that same clock, so durations and speeds come out exact. open()
 * loads a lesson and starts it; typeToCard types one character, lets the chosen seconds pass,
 * types the rest and waits for engine.feedback. Further tests chain lessons through
 * goToNextLessonAction and the VIP sheet, probe the card's pass thresholds and pinyin carry-over,
 * and check PinyinData's conversions.
 */
package com.jalvalor.dazi_app.features.practice

import android.os.Looper
import androidx.activity.ComponentActivity
import com.alipay.sdk.app.PayTask
import com.jalvalor.dazi_app.StandIn
import com.jalvalor.dazi_app.app.PracticeRouteParams
import com.jalvalor.dazi_app.core.service.UserService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.features.vip.runAlipayPurchase
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Lessons of every content type loaded from the stand-in by PracticeEngine, typed to the end through the model the
 * lesson's view builds (keystrokes arrive as the hidden field's value, as HiddenTextInput hands them over), and
 * submitted to the report card.
 */
@RunWith(RobolectricTestRunner::class)
// Instrumented so the models' System.currentTimeMillis follows the paused looper's clock, as their delay(1000) ticks do.
@Config(instrumentedPackages = ["com.jalvalor.dazi_app.features.practice"])
class PracticeLessonsTest {
    @Before
    fun setUp() {
        StandIn.start()
        UserStore.clearSession()
        ToastCenter.hide()
        // Runs whatever is already queued on the main looper before the test begins.
        idle()
    }

    @After
    fun tearDown() {
        PayTask.paid = false
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * idle runs only tasks that are due now; pass also moves the looper clock, which is what ends
     * the models' delay ticks.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Unlike the shared await, each round also moves the looper clock 100 ms so that delayed
     * main-thread work runs; the wait gives up after 1500 rounds.
     */
    private fun await(what: String, cond: () -> Boolean) {
        repeat(1500) {
            if (cond()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        error("timed out waiting for $what")
    }

    /**
     * Does not wait for StandIn's console line the way loginNew does; setUp has already cleared
     * the session.
     */
    private fun login(phone: String) = runBlocking {
        UserService.sendCode(phone, 1, 1)
        UserStore.applyLoginSession(UserService.login(phone, 1, 1, StandIn.smsCode(phone), null).accessToken)
    }

    /** As PracticeScreen: the engine loads the route's lesson, then 立即开始 starts it. */
    private fun open(lessonId: String, title: String? = null) = PracticeEngine(PracticeRouteParams(lessonId, lessonTitle = title)).also {
        runBlocking { it.load() }
        it.startPractice()
    }

    /** One keystroke per character: the field's current value plus the character, or less its last one for ⌫. */
    private fun keys(text: String, field: () -> String, input: (String) -> Unit) =
        text.forEach { input(if (it == '⌫') field().dropLast(1) else field() + it) }

    /** Types the first character, lets [seconds] pass on the lesson clock, types the rest and waits for the card. */
    private fun typeToCard(engine: PracticeEngine, seconds: Long, text: String, field: () -> String, input: (String) -> Unit): PracticeFeedbackData {
        // Only the first character comes before the pause, so the lesson's duration equals the
        // seconds passed, as the checked cards show.
        keys(text.take(1), field, input)
        pass(seconds)
        keys(text.drop(1), field, input)
        await("the report card") { engine.feedback != null }
        // Every lesson here ends fully typed, so progress has to reach 100.
        assertEquals(100, engine.progress)
        return engine.feedback!!
    }

    private fun screenWidthDp() = RuntimeEnvironment.getApplication().resources.configuration.screenWidthDp

    @Test
    fun chineseLessonTypedWithErrorsReachesThePassedReportCard() {
        login("13970070001")
        val engine = open("100101")
        // Characters per line are (screenWidthDp − 40) / 23, at least 1; for example, 320 dp gives
        // 280 / 23 = 12.
        val model = LessonChineseModel(engine, maxOf(1, (screenWidthDp() - 40) / 23))
        // ASCII punctuation counts for the full-width marks; 日 and 古 are wrong (22 of 24 right).
        val fb = typeToCard(engine, 60, "床前明月光,疑是地上霜.举头望明日，低头思古乡。", { model.currentInputValue }, model::handleInput)
        // The 24 characters in 60 s give speed 24, and 22 / 24 = 91.7 % gives accuracy 92.
        assertEquals(PracticeFeedbackData("100101", speed = 24, accuracy = 92, duration = 60, creditTotal = 10, creditCurrent = 10,
            isSuccess = 1, minAccuracy = 80.0, minSpeed = 10.0, maxDuration = 600.0, nextLessonId = "100102", contentType = 10), fb)
        model.teardown()
    }

    @Test
    fun englishLessonRefusesNonAsciiAndCountsWordsOfFiveCells() {
        login("13970070002")
        val engine = open("120101")
        val model = LessonEnglishModel(engine, maxOf(1, ((screenWidthDp() - 45f) / 14f).toInt()))
        val text = "There are four people in my famliy.My father is a doktor and my mother is a teacher." +
            "I have a little brother. We love each other."
        pass(3) // the looper's clock, which the model reads, starts near 0: past the toast's 2 s spacing
        keys("T", { model.currentInputValue }, model::handleInput)
        // A non-ASCII character is refused: the toast appears and the field keeps only "T".
        keys("中", { model.currentInputValue }, model::handleInput)
        idle()
        assertEquals("请切换到英文键盘", ToastCenter.current?.message)
        assertEquals("T", model.currentInputValue)
        // 128 cells, 3 wrong: 125/128 -> 98 %; 128 / 5 = 25 words in one minute.
        val fb = typeToCard(engine, 60, text.drop(1), { model.currentInputValue }, model::handleInput)
        assertEquals(listOf(25, 98, 60, 1, 10), listOf(fb.speed, fb.accuracy, fb.duration, fb.isSuccess, fb.creditCurrent))
        // The card names the next lesson and this lesson's content type.
        assertEquals("120102" to 12, fb.nextLessonId to fb.contentType)
        model.teardown()
    }

    @Test
    fun vocabularyLessonJudgesEachWordAndConfirmSkipsTheLast() {
        login("13970070003")
        val engine = open("110101")
        val model = LessonVocabularyModel(engine)
        val field = { model.currentInputValue }
        keys("a", field, model::handleInput)
        // Between the first key and the confirm, the clock moves 20 + 1 + 1 + 1 = 23 s, the
        // duration on the card.
        pass(20)
        keys("pple", field, model::handleInput)
        pass(1) // the 200 ms switch to the next word
        keys("banana", field, model::handleInput)
        pass(1)
        // orenge differs from its target by one letter, which is the single wrong keystroke of the
        // 19.
        keys("orenge", field, model::handleInput)
        pass(1)
        keys("gr", field, model::handleInput)
        // Confirming with "gr" ends the lesson, and the unfinished last word is judged wrong.
        model.handleConfirm()
        await("the report card") { engine.feedback != null }
        assertEquals(listOf(VocabWordState.CORRECT, VocabWordState.CORRECT, VocabWordState.WRONG, VocabWordState.WRONG), model.wordStates.toList())
        // 19 keystrokes, 18 right; 19 / 5 per 23 s -> 10 words a minute, not above the minimum 10.
        val fb = engine.feedback!!
        assertEquals(listOf(10, 95, 23, 0, 2), listOf(fb.speed, fb.accuracy, fb.duration, fb.isSuccess, fb.creditCurrent))
        model.teardown()
    }

    /** 100 -> next (101) opens in place -> next (102, VIP) opens the VIP sheet until bought -> last lesson. */
    @Test
    fun pinyinLessonsChainThroughNextLessonAndTheVipSheet() {
        login("13970070004")
        val engine = open("100201", "我爱中国") // as the pinyin home opens it, with the lesson's title
        // Each lesson builds a fresh LessonPinyinModel on the shared engine. Without typed, the
        // text is the blocks' targets joined together, and the model is torn down once its card
        // appears.
        fun typeLesson(seconds: Long, typed: String? = null): PracticeFeedbackData {
            val model = LessonPinyinModel(engine)
            val text = typed ?: model.blocks.joinToString("") { it.target }
            return typeToCard(engine, seconds, text, { model.currentInputValue }, model::handleInput).also { model.teardown() }
        }
        // wo ai zhong guo with a wrong letter taken back: 12 letters in 12 s -> 12 a minute; 12 of 13 keystrokes right.
        val fb100 = typeLesson(12, "woaizx⌫hongguo")
        // The ⌫ is not counted as a keystroke, so 12 of the 13 keystrokes are right: 92.3 %, shown
        // as 92.
        assertEquals(listOf(12, 92, 12, 1, 100), listOf(fb100.speed, fb100.accuracy, fb100.duration, fb100.isSuccess, fb100.contentType))

        // The next lesson opens in the same engine, which resets feedback, the started flag and
        // progress.
        runBlocking { goToNextLessonAction(engine, fb100) }
        assertEquals("100202" to 101, engine.lessonId to engine.contentType)
        assertEquals("天上有太阳", engine.navTitle)
        assertTrue(engine.feedback == null && !engine.isStarted && engine.progress == 0)
        engine.startPractice()
        // Speed counts letters in words of five per minute, so one letter a second always gives
        // 12; 19 seconds therefore matches a 19-letter lesson.
        val fb101 = typeLesson(19)
        assertEquals(listOf(12, 100, 1, 101), listOf(fb101.speed, fb101.accuracy, fb101.isSuccess, fb101.contentType))

        runBlocking { goToNextLessonAction(engine, fb101) }
        // The VIP-only lesson is not bought yet, so the sheet opens and the lesson and card stay
        // as they were.
        assertTrue(engine.showVipModal)
        assertEquals("100202", engine.lessonId)
        assertEquals(fb101, engine.feedback)

        PayTask.paid = true
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        assertTrue(runBlocking { runAlipayPurchase(activity, UserService.skuList().first()) })
        // Closed by hand before the retry, so the assertFalse below shows that the retry did not
        // open it again.
        engine.showVipModal = false
        runBlocking { goToNextLessonAction(engine, fb101) }
        assertFalse(engine.showVipModal)
        assertEquals("100203" to 102, engine.lessonId to engine.contentType)
        engine.startPractice()
        // 你好，同学: the comma has no tone and no block, so 12 letters (ni hao tong xue).
        val fb102 = typeLesson(12)
        // The last lesson's card carries an empty nextLessonId.
        assertEquals(listOf(12, 100, 1, ""), listOf(fb102.speed, fb102.accuracy, fb102.isSuccess, fb102.nextLessonId))
        runBlocking { goToNextLessonAction(engine, fb102) }
        idle()
        // Asking for the next lesson after the last one only shows this toast.
        assertEquals("已经是最后一关了哦", ToastCenter.current?.message)
    }

    @Test
    fun reportCardPassesOnlyStrictlyInsideEveryThresholdAndAFailedSubmitShowsNone() {
        login("13970070005")
        val engine = open("100102")
        fun card(speed: Int, accuracy: Int, duration: Int): Int {
            // Cleared each round so that the assertion reads the card produced by this submit
            // alone.
            engine.feedback = null
            engine.reportStatistics(PracticeStatistics(speed, accuracy, duration))
            runBlocking { engine.handleSubmit() }
            return engine.feedback!!.isSuccess
        }
        // Thresholds of the stand-in's defaults: speed > 10, accuracy > 80, duration < 600.
        assertEquals(1, card(11, 81, 599))
        // Each failing case puts exactly one value on its threshold, which shows every comparison
        // is strict.
        assertEquals(0, card(10, 81, 599))
        assertEquals(0, card(11, 80, 599))
        assertEquals(0, card(11, 81, 600))
        // Without a session the submit fails: feedback stays null and a toast asks to retry.
        UserStore.clearSession()
        engine.feedback = null
        runBlocking { engine.handleSubmit() }
        assertNull(engine.feedback)
        idle()
        assertEquals("提交失败，请重试", ToastCenter.current?.message)
    }

    /** A letter typed on a finished block carries on after the next blocks' letters; excess on the last block still finishes. */
    @Test
    fun pinyinExcessLettersCarryOnAndTheLastBlockFinishes() {
        login("13970070006")
        val engine = open("100201")
        val model = LessonPinyinModel(engine)
        keys("w", { model.currentInputValue }, model::handleInput)
        pass(5)
        // After w, these letters fill wo, ai and zhong, and the extra g starts the last block.
        keys("oaizhongg", { model.currentInputValue }, model::handleInput)
        model.focusBlock(1)
        // Block 1 is already finished, so the u typed on it is excess and carries on to the first
        // unfinished block, turning g into gu.
        model.handleInput("aiu")
        assertEquals(listOf("wo", "ai", "zhong", "gu"), model.blocks.map { it.value })
        // o completes guo in the last block and the x beyond it is dropped, which ends the lesson.
        model.handleInput("guox") // an input method committing two letters at once
        await("the report card") { engine.feedback != null }
        // wo, ai, zhong and guo make 12 letters, all right, so accuracy is 100.
        assertEquals(100, engine.feedback!!.accuracy) // 12 of 12 letters: the carried u counts once, the dropped x not at all
        model.teardown()
    }

    @Test
    fun pinyinDataReadsRealCharactersAndNormalizesFullWidthInput() {
        // These checks need no login or lesson, only PinyinData's own tables.
        assertEquals("hǎo", PinyinData.displayPinyin('好'))
        assertEquals("hao3", PinyinData.numericPinyin('好'))
        assertEquals("lv4", PinyinData.numericPinyin('绿'))
        // In the numeric form v stands for ü, and the tone number becomes a mark on the vowel.
        assertEquals("lǜ", PinyinData.numericToToneMark("lv4"))
        assertEquals("lv", PinyinData.pinyinWithoutTone("lǜ"))
        // The tone number stays on the final.
        assertEquals(PinyinData.Parts("zh", "ong1"), PinyinData.splitShengmuYunmu("zhong1"))
        // Punctuation has no pinyin, so the answer is null.
        assertNull(PinyinData.numericPinyin('，'))
        // Full-width letters, punctuation and the ideographic space become their ASCII forms, and
        // curly quotes become straight ones.
        assertEquals("Hi, ok.(\"A\")", PinyinData.normalizeString("Ｈｉ，　ｏｋ。（“Ａ”）"))
        // An IME's auto-closed pair keeps only the opening mark.
        assertEquals("你“", PinyinData.stripPairedPunctuationGrowth("你“”", "你"))
    }
}
