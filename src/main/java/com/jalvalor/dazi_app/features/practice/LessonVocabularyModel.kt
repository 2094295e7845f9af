/*
 * Runs a vocabulary typing lesson. It decodes the lesson text into a word list, keeps one input
 * string and one state per word, and checks each keystroke and each filled word against the target
 * after normalizing and lowercasing both. Keyboard text goes through handleInput, which updates
 * the keystroke counters and may call wordComplete; afterInput then reports progress and
 * statistics to the engine and looks for completion. A one-second timer starts on the first new
 * character and adds to totalTime. Moving to the next word and the final submit run as delayed
 * coroutines, guarded by switching and hasSubmitted.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jalvalor.dazi_app.core.net.ApiClient
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * 词汇课练习模型。
 *
 * 逐词输入：每个单词一个输入串（长度 = 词条 `word.length`，单字 = 1 格，多字逐键累积，填满
 * 即自动判定），点击卡片播放读音。进度 = 已输入总字符 / 总字数 ×100；统计（总时长/CPM/
 * 准确率）= 秒级累计 + 每次输入后上报。连错 3 次显示提示文案，10 次弹出错误弹窗。
 */
class LessonVocabularyModel(private val engine: PracticeEngine) {

    /**
     * Holds only entries with a non-empty word, because each word's length sets how many
     * characters its input takes.
     */
    var words by mutableStateOf<List<VocabWord>>(emptyList())
        private set

    /** 每词输入串（最长 = 该词字数）。 */
    val inputs = mutableStateListOf<String>()
    /**
     * Runs parallel to inputs and words: buildWords rebuilds all three to the same size, so one
     * index addresses all of them.
     */
    val wordStates = mutableStateListOf<VocabWordState>()

    /**
     * Points at the word being typed; navigation ignores any index outside 0 until words.size.
     */
    var currentIndex by mutableIntStateOf(0); private set
    /** 当前词输入串（供输入框绑定）。 */
    var currentInputValue by mutableStateOf("")

    /**
     * Set after 3 wrong words in a row, and cleared by a correct word or when the count reaches
     * 10.
     */
    var hint by mutableStateOf(""); private set

    /**
     * Has a public setter so the UI can dismiss it; it turns on when 10 words in a row are wrong.
     */
    var showErrorModal by mutableStateOf(false)

    /** 总计时（秒，单调累计）。 */
    var totalTime by mutableIntStateOf(0)
        private set

    /** 按键命中/出错计数器与位置，供 UI 触发动画。 */
    var hitPulse by mutableIntStateOf(0); private set
    /**
     * A value of -1 means no highlighted position; it resets whenever the word changes.
     */
    var hitIndex by mutableIntStateOf(-1); private set
    var errorPulse by mutableIntStateOf(0); private set
    var errorIndex by mutableIntStateOf(-1); private set

    /** 切换单词或重建词表时自增，通知 UI 清空输入框。 */
    var inputResetSignal by mutableIntStateOf(0); private set

    /**
     * Counts each typed character plus every character removed by backspace; accuracy is
     * correctKeystrokes divided by this total.
     */
    private var totalKeystrokes = 0
    private var correctKeystrokes = 0
    /**
     * Counts wrong words in a row, whether they were judged when filled or when confirmed; any
     * correct word sets it back to 0.
     */
    private var consecutiveWordErrors = 0
    /**
     * Stays true during the 200 ms before the next word opens, so handleInput rejects typing in
     * that gap.
     */
    private var switching = false
    /**
     * Once true, input, confirm and ticks stop and no further submit is launched; only reset
     * clears it.
     */
    private var hasSubmitted = false

    /** MainScope：可多子协程并行，teardown 时统一取消。 */
    private val scope = MainScope()
    /**
     * A value of 0 means no character has been typed yet, so the timer has not started.
     */
    private var startTime = 0L
    private var lastTick = 0L
    private var timerJob: Job? = null
    /** The delayed move to the next word or submit, dropped by reset. */
    private var pendingJob: Job? = null

    init {
        buildWords()
    }

    private fun buildWords() {
        // Lesson text that fails to decode falls into the catch and gives an empty lesson.
        words = try {
            ApiClient.json.decodeFromString<List<VocabWord>>(engine.lesson?.text ?: "")
                .filter { it.word.isNotEmpty() }
        } catch (_: Exception) { emptyList() }
        inputs.clear(); inputs.addAll(List(words.size) { "" })
        wordStates.clear(); wordStates.addAll(List(words.size) { VocabWordState.NONE })
        // Incrementing inputResetSignal tells the UI to clear its field, even if currentInputValue
        // was already empty.
        currentIndex = 0; currentInputValue = ""; inputResetSignal++; hitIndex = -1; errorIndex = -1
    }

    val currentWord: VocabWord? get() = words.getOrNull(currentIndex)

    /** 归一化并转小写，用于比对。 */
    private fun norm(s: String) = PinyinData.normalizeString(s).lowercase()

    /** 键盘输入：按与上次输入串的长度差区分退格与新字符。 */
    fun handleInput(raw: String) {
        if (!engine.isStarted || engine.isPaused || hasSubmitted || switching ||
            currentIndex < 0 || currentIndex >= words.size
        ) {
            // A rejected keystroke is undone by restoring the field to the stored input.
            currentInputValue = inputs.getOrElse(currentIndex) { "" }
            return
        }
        val value = raw.replace("\n", "")
        val prev = inputs[currentIndex]
        val wordLen = words[currentIndex].word.length
        // A shorter value counts as backspace, and each removed character is added to
        // totalKeystrokes; for example, going from "ab" to "a" adds 1. A one-character word is
        // emptied.
        if (value.length < prev.length) {
            // 退格
            totalKeystrokes += prev.length - value.length
            inputs[currentIndex] = prev.take(value.length).let { if (wordLen == 1) "" else it }
            if (inputs[currentIndex].length < wordLen) wordStates[currentIndex] = VocabWordState.NONE
            currentInputValue = inputs[currentIndex]
            afterInput(); return
        }
        // A value with the same length as before, such as a replaced character, is ignored and the
        // field is restored.
        if (value.length <= prev.length) { currentInputValue = prev; return }
        // 新字符
        ensureStarted()
        val newChar = value.takeLast(1)
        // For example, with the word "cat", a stored input of "ca" and typed text "cax", newChar
        // is "x" and appended becomes "cax", which fills the word and triggers judging.
        val appended = if (wordLen == 1) newChar else (prev + newChar).take(wordLen)
        inputs[currentIndex] = appended
        currentInputValue = appended
        totalKeystrokes++
        val expected = words[currentIndex].word
        val pos = appended.length - 1
        // Only the newly added position is compared, so each character is scored once when it is
        // typed.
        val correct = pos < expected.length && norm(appended[pos].toString()) == norm(expected[pos].toString())
        if (correct) { correctKeystrokes++; hitIndex = pos; hitPulse++ } else { errorIndex = pos; errorPulse++ }
        if (appended.length == wordLen) wordComplete()
        afterInput()
    }

    /** 当前词输入填满：判对错 → 自动跳下一词（最后一词则完赛）。 */
    private fun wordComplete() {
        val typed = inputs[currentIndex]
        val target = words[currentIndex].word
        // The whole word is compared after normalizing, so a word can be wrong even if earlier
        // keystrokes were scored as hits.
        val ok = norm(typed) == norm(target)
        wordStates[currentIndex] = if (ok) VocabWordState.CORRECT else VocabWordState.WRONG
        if (ok) { consecutiveWordErrors = 0; hint = "" }
        else {
            consecutiveWordErrors++
            if (consecutiveWordErrors >= 10) { hint = ""; showErrorModal = true }
            else if (consecutiveWordErrors >= 3) hint = "先听读音并对照音标，确认后再输入当前单词。"
        }

        // On the last word the timer stops, final statistics are sent and the submit runs after
        // 300 ms; otherwise the next word opens after 200 ms.
        if (currentIndex == words.size - 1) {
            timerJob?.cancel(); updateStatistics()
            if (hasSubmitted) return
            hasSubmitted = true
            pendingJob = scope.launch { delay(300); engine.handleSubmit() }
        } else {
            switching = true
            pendingJob = scope.launch {
                delay(200)
                // Skips the move if a submit happened during the delay.
                if (hasSubmitted) return@launch
                switching = false
                goToWord(currentIndex + 1)
            }
        }
    }

    /** 确认键：当前词未填满则判错 → 跳下一词（最后一词则完赛）。 */
    fun handleConfirm() {
        if (!engine.isStarted || engine.isPaused || currentIndex < 0 || currentIndex >= words.size || hasSubmitted) return
        // A full word has already been judged by wordComplete, so confirming it does nothing.
        if (inputs[currentIndex].length >= words[currentIndex].word.length) return
        wordStates[currentIndex] = VocabWordState.WRONG
        consecutiveWordErrors++
        if (consecutiveWordErrors >= 10) showErrorModal = true
        else if (consecutiveWordErrors >= 3) hint = "先听读音并对照音标，确认后再输入当前单词。"
        if (currentIndex == words.size - 1) {
            timerJob?.cancel(); updateStatistics()
            if (hasSubmitted) return
            hasSubmitted = true
            pendingJob = scope.launch { delay(300); engine.handleSubmit() }
        } else goToWord(currentIndex + 1)
    }

    /**
     * Clears the target word's input and state, so going back to a word throws away its earlier
     * answer.
     */
    fun goToWord(index: Int) {
        if (index < 0 || index >= words.size) return
        currentIndex = index
        inputs[index] = ""; wordStates[index] = VocabWordState.NONE
        currentInputValue = ""; inputResetSignal++; hitIndex = -1; errorIndex = -1
        stopAudio(); playCurrentWordAudio()
    }

    fun selectWord(index: Int) = goToWord(index)

    private fun afterInput() {
        updateProgress(); updateStatistics()
        // The 98% threshold only triggers the check; checkCompletion still requires every word to
        // be full.
        if (engine.progress >= 98) checkCompletion()
    }

    private fun checkCompletion() {
        val allFilled = words.indices.all { inputs[it].length >= words[it].word.length }
        if (allFilled && !hasSubmitted) {
            hasSubmitted = true
            timerJob?.cancel(); updateStatistics()
            scope.launch { delay(100); engine.handleSubmit() }
        }
    }

    private fun updateProgress() {
        // For example, the words "cat" and "dog" with 3 characters typed give 3 / 6 × 100 = 50.
        val total = words.sumOf { it.word.length }
        if (total <= 0) return
        val done = inputs.sumOf { it.length }
        engine.reportProgress((done.toDouble() / total * 100).roundToInt())
    }

    private fun updateStatistics() {
        // Does nothing until at least one second has been counted, which avoids dividing by zero
        // time.
        if (totalTime <= 0) return
        // Keystrokes divided by 5, per minute: 50 keystrokes in 60 s give 10.
        val speed = (totalKeystrokes.toDouble() / 5 / (totalTime.toDouble() / 60)).roundToInt()
        val accuracy = if (totalKeystrokes == 0) 0 else (correctKeystrokes.toDouble() / totalKeystrokes * 100).roundToInt()
        engine.reportStatistics(PracticeStatistics(speed, accuracy, totalTime))
    }

    private fun ensureStarted() {
        if (startTime != 0L) return
        startTime = System.currentTimeMillis(); lastTick = startTime; startTimer()
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = scope.launch { while (true) { delay(1000); tick() } }
    }

    private fun tick() {
        if (engine.isPaused || hasSubmitted) return
        val now = System.currentTimeMillis()
        // Adds the whole seconds since the last tick, then moves lastTick to now.
        totalTime += max(0, ((now - lastTick) / 1000).toInt()); lastTick = now
        updateStatistics()
    }

    fun setPaused(paused: Boolean) {
        if (paused) { timerJob?.cancel(); updateStatistics(); stopAudio() }
        else {
            // Resetting lastTick on resume keeps paused time out of totalTime; the timer restarts
            // only if typing had begun.
            if (startTime > 0) { lastTick = System.currentTimeMillis(); startTimer() }
            playCurrentWordAudio()
        }
    }

    /**
     * Cancelling the scope also drops any pending move to the next word or submit.
     */
    fun teardown() { timerJob?.cancel(); stopAudio(); scope.cancel() }

    /** 重置本课：清空所有进度/计时并回到首词。 */
    fun reset() {
        // Cancelling both jobs first stops a delayed tick or submit from acting on the rebuilt
        // lesson.
        timerJob?.cancel()
        pendingJob?.cancel()
        startTime = 0; totalTime = 0
        totalKeystrokes = 0; correctKeystrokes = 0; consecutiveWordErrors = 0
        hasSubmitted = false; switching = false; hint = ""; showErrorModal = false
        buildWords()
        // Sends zero progress and empty statistics so the engine shows a fresh lesson.
        engine.reportProgress(0)
        engine.reportStatistics(PracticeStatistics())
    }

    // ---- 音频 ----
    fun playCurrentWordAudio() {
        // readingOff turns off playback of the word's audio.
        if (VocabularySettings.readingOff) return   // 朗读关闭：不播放音频
        val audio = currentWord?.audio.orEmpty()
        if (audio.isEmpty()) return
        // Plays the word's audio name under a fixed base location, and loops it when
        // loopPronunciation is set.
        AudioPlayer.play(audio, "https://res.example/audios/kokoro_af_heart/", VocabularySettings.loopPronunciation)
    }

    fun stopAudio() = AudioPlayer.stop()

    /** 点击卡片：自增焦点信号并再播一遍读音。 */
    fun handleCardTap() { focusPulse++; playCurrentWordAudio() }
    /**
     * Increments on every card tap so the UI can react even when its value has no other meaning.
     */
    var focusPulse by mutableIntStateOf(0); private set
}
