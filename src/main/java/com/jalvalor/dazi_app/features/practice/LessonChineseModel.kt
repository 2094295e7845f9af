/*
 * Runs a Chinese typing lesson. The lesson text is cut into rows of cells, and each row's typed
 * string is compared with it character by character to mark every cell correct or wrong. Input
 * goes through handleInput, which strips line breaks and drops repeats. processInput then moves
 * between rows on deletion or overflow and finishes on the last row. After each input, progress,
 * statistics and a consecutive-error check go to the engine. A one-second coroutine timer, started
 * by the first non-empty input, adds up totalTime, and setPaused, reset and teardown stop or
 * restart it.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.jalvalor.dazi_app.core.session.UserStore

import kotlin.math.roundToInt

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LessonChineseModel(
    private val engine: PracticeEngine,
    private val charsPerLine: Int,
) {
    private val scope = MainScope()
    private var timerJob: Job? = null

    /**
     * One list of cells per displayed row. updateLine replaces a row as a whole instead of
     * changing its cells in place.
     */
    val lines = mutableStateListOf<List<ChineseCell>>()
    /**
     * Parallel to lines, with the same size, holding the raw typed text of each row.
     */
    val inputValues = mutableStateListOf<String>()
    var currentLine by mutableIntStateOf(0)
        private set
    var currentInputValue by mutableStateOf("")
        private set
    /**
     * Incremented whenever the current row's text is set by the model rather than typed, so
     * observers can resync their input field.
     */
    var inputResetSignal by mutableIntStateOf(0)
        private set
    var hint by mutableStateOf("")
        private set
    var showErrorModal by mutableStateOf(false)
    /**
     * Only a stored "1" turns tips on, so a missing key means off.
     */
    var pinyinTips by mutableStateOf(UserStore.prefs.getString(PracticeStorageKey.CHINESE_PINYIN_TIPS, null) == "1")
        private set

    /**
     * Filters repeated deliveries. moveToLine clears it, so the same value on a new row is still
     * processed.
     */
    private var lastHandledLine = -1
    private var lastHandledValue: String? = null
    private var hasSubmitted = false
    private var startTime = 0L
    private var lastTick = 0L
    var totalTime by mutableIntStateOf(0)
        private set

    init {
        buildLines()
    }

    /**
     * Turns CRLF, a literal backslash-n and the two return symbols into real newlines, so every
     * form splits rows.
     */
    private fun normalizeText(text: String): String =
        text.replace("\r\n", "\n").replace("\\n", "\n").replace("↵", "\n").replace("⏎", "\n")

    private fun buildLines() {
        lines.clear()
        val text = normalizeText(engine.lesson?.text ?: "")
        // With newlines, each paragraph is trimmed and chopped separately, and blank paragraphs
        // produce no row. With charsPerLine 10, a 23-character paragraph gives rows of 10, 10 and
        // 3.
        if (text.contains("\n")) {
            text.split("\n").forEach { raw ->
                var line = raw.trim()
                while (line.length > charsPerLine) {
                    lines.add(line.take(charsPerLine).map { ChineseCell(it) })
                    line = line.drop(charsPerLine)
                }
                if (line.isNotEmpty()) lines.add(line.map { ChineseCell(it) })
            }
        } else {
            // Without newlines, whitespace stays as space cells and rows fill continuously across
            // the whole text.
            val chars = text.map { if (it.isWhitespace()) ' ' else it }
            var line = mutableListOf<ChineseCell>()
            chars.forEach { char ->
                line.add(ChineseCell(char))
                if (line.size == charsPerLine) {
                    lines.add(line)
                    line = mutableListOf()
                }
            }
            if (line.isNotEmpty()) lines.add(line)
        }
        inputValues.clear()
        repeat(lines.size) { inputValues.add("") }
        currentLine = 0
        currentInputValue = ""
        inputResetSignal++
    }

    fun getCursorCharIndex(): Int {
        val line = lines.getOrNull(currentLine) ?: return 0
        // Clamped so a full row reports its size, not beyond.
        return inputValues.getOrElse(currentLine) { "" }.length.coerceAtMost(line.size)
    }

    fun getCurrentChinese(): Char? {
        val line = lines.getOrNull(currentLine) ?: return null
        // Null once the row is fully typed, because the index then equals the row size.
        return line.getOrNull(inputValues.getOrElse(currentLine) { "" }.length)?.char
    }

    private fun updateLine(index: Int, value: String) {
        val line = lines.getOrNull(index) ?: return
        inputValues[index] = value
        lines[index] = line.mapIndexed { charIndex, cell ->
            if (charIndex < value.length) {
                val char = value[charIndex]
                // Both sides go through normalizeChar before comparing. Cells past the typed
                // length return to NONE with no input.
                val status = if (PinyinData.normalizeChar(char) == PinyinData.normalizeChar(cell.char)) ChineseCellState.CORRECT else ChineseCellState.WRONG
                cell.copy(status = status, input = char)
            } else {
                cell.copy(status = ChineseCellState.NONE, input = null)
            }
        }
    }

    fun moveToLine(index: Int, initialInput: String = "") {
        // Out-of-range indices are ignored, so the last row can't advance.
        if (index !in lines.indices) return
        lastHandledLine = -1
        lastHandledValue = null
        currentLine = index
        updateLine(index, initialInput)
        currentInputValue = initialInput
        inputResetSignal++
    }

    fun handleInput(raw: String) {
        // While not started or paused, the stored text is echoed back so the field reverts.
        if (!engine.isStarted || engine.isPaused || currentLine !in lines.indices) {
            currentInputValue = inputValues.getOrElse(currentLine) { "" }
            return
        }
        val value = raw.replace("\r", "").replace("\n", "").replace("↵", "").replace("⏎", "")
        val normalizedValue = PinyinData.stripPairedPunctuationGrowth(value, inputValues[currentLine])
        // Ignore repeated deliveries of the same value for the same line
        if (lastHandledLine == currentLine && lastHandledValue == normalizedValue) return
        lastHandledLine = currentLine
        lastHandledValue = normalizedValue
        processInput(normalizedValue)
        afterInput()
    }

    private fun processInput(value: String) {
        if (value.isNotEmpty()) ensureStarted()
        val line = lines[currentLine]
        val oldValue = inputValues[currentLine]
        // Clearing a row to empty steps back to the previous row with its text intact. On row 0,
        // or for partial deletions, the row just shrinks.
        if (value.length < oldValue.length) {
            if (value.isEmpty() && currentLine > 0) {
                updateLine(currentLine, "")
                moveToLine(currentLine - 1, inputValues[currentLine - 1])
            } else {
                updateLine(currentLine, value)
                currentInputValue = value
            }
        } else if (value.length > line.size) {
            updateLine(currentLine, value.take(line.size))
            if (currentLine == lines.size - 1) finishLesson() else {
                val overflow = value.drop(line.size)
                moveToLine(currentLine + 1)
                processInput(overflow)
            }
        } else {
            updateLine(currentLine, value)
            currentInputValue = value
            if (value.length == line.size) handleLineComplete()
        }
    }

    private fun handleLineComplete() {
        if (currentLine == lines.size - 1) finishLesson() else moveToLine(currentLine + 1)
    }

    fun handleConfirm() {
        val line = lines.getOrNull(currentLine) ?: return
        // Advances only from a full row. Otherwise it submits only if every row is full.
        if (inputValues[currentLine].length == line.size) handleLineComplete() else checkCompletion()
    }

    private fun afterInput() {
        updateProgress()
        updateStatistics()
        checkConsecutiveErrors()
        // Progress is rounded, so 98 can be reached with rows still short. checkCompletion still
        // requires every row to be full.
        if (engine.progress >= 98) checkCompletion()
    }

    private fun checkCompletion() {
        if (lines.indices.all { inputValues[it].length >= lines[it].size }) finishLesson()
    }

    private fun finishLesson() {
        // Submission happens at most once until reset, and runs on the main scope after a 100 ms
        // delay.
        if (hasSubmitted) return
        hasSubmitted = true
        timerJob?.cancel()
        updateStatistics()
        scope.launch {
            delay(100)
            engine.handleSubmit()
        }
    }

    private fun updateProgress() {
        val total = lines.sumOf { it.size }
        if (total <= 0) return
        // Each row counts at most its own size. With rows of 10, 10 and 10 typed 10, 4 and 0,
        // progress is 14/30, which rounds to 47.
        val typed = lines.indices.sumOf { minOf(inputValues[it].length, lines[it].size) }
        engine.reportProgress(((typed.toDouble() / total) * 100).roundToInt())
    }

    private fun updateStatistics() {
        // Skipped until a second has been counted, so the per-minute division never divides by
        // zero. For example, 45 entered cells over 90 s gives 45 / 1.5 = 30 per minute, and
        // accuracy is correct cells over entered cells.
        if (totalTime <= 0) return
        val entries = lines.flatten().filter { it.input != null }
        val correct = entries.count { it.status == ChineseCellState.CORRECT }
        engine.reportStatistics(
            PracticeStatistics(
                (entries.size.toDouble() / (totalTime.toDouble() / 60)).roundToInt(),
                if (entries.isEmpty()) 0 else ((correct.toDouble() / entries.size) * 100).roundToInt(),
                totalTime,
            )
        )
    }

    private fun ensureStarted() {
        // A startTime of 0 means not started, so only the first non-empty input starts the timer.
        if (startTime != 0L) return
        startTime = System.currentTimeMillis()
        lastTick = startTime
        startTimer()
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = scope.launch {
            while (true) {
                delay(1000)
                tick()
            }
        }
    }

    private fun tick() {
        if (engine.isPaused || hasSubmitted) return
        val now = System.currentTimeMillis()
        // Adds whole seconds since the last tick and drops the remainder because lastTick moves to
        // now. A 1.9 s gap adds 1.
        totalTime += maxOf(0, ((now - lastTick) / 1000).toInt())
        lastTick = now
        updateStatistics()
    }

    fun setPaused(paused: Boolean) {
        if (paused) {
            timerJob?.cancel()
            updateStatistics()
        } else if (startTime > 0) {
            // Resetting lastTick on resume keeps paused time out of totalTime.
            lastTick = System.currentTimeMillis()
            startTimer()
        }
    }

    fun teardown() {
        timerJob?.cancel()
        scope.cancel()
    }

    /**
     * Leaves the scope alive and zeroes startTime, so the next input restarts the timer. The
     * engine is told the progress and statistics are zero.
     */
    fun reset() {
        timerJob?.cancel()
        startTime = 0L
        totalTime = 0
        hasSubmitted = false
        lastHandledLine = -1
        lastHandledValue = null
        hint = ""
        showErrorModal = false
        buildLines()
        engine.reportProgress(0)
        engine.reportStatistics(PracticeStatistics())
    }

    /**
     * Finds the longest run of wrong cells among typed cells in the current row. A run of 10 or
     * more opens the error modal, 4 to 9 shows a fixed hint, and anything shorter clears it.
     */
    private fun checkConsecutiveErrors() {
        val line = lines.getOrNull(currentLine) ?: return
        var consecutive = 0
        var max = 0
        line.forEach {
            if (it.input != null) {
                if (it.status == ChineseCellState.WRONG) max = maxOf(max, ++consecutive) else consecutive = 0
            }
        }
        when {
            max >= 10 -> {
                hint = ""
                showErrorModal = true
            }
            max >= 4 -> hint = "连续输错时，先确认输入法和当前字符，再继续输入。"
            else -> hint = ""
        }
    }

    /**
     * Falls back to "..." once the row is full or no row exists.
     */
    fun getCurrentPinyinDisplay(): String = getCurrentChinese()?.let { PinyinData.displayPinyin(it) } ?: "..."

    fun playPronunciation() {
        val chinese = getCurrentChinese() ?: return
        // Nothing plays when no numeric pinyin exists. Otherwise the file name is the pinyin plus
        // ".mp3".
        val pinyin = PinyinData.numericPinyin(chinese) ?: return
        AudioPlayer.play("$pinyin.mp3", "https://cdn.example/audio/mp3/")
    }

    fun playSpelling() {
        val chinese = getCurrentChinese() ?: return
        AudioPlayer.playSpell(PinyinData.numericPinyin(chinese) ?: return)
    }

    fun togglePinyinTips() {
        pinyinTips = !pinyinTips
        // Stored as "1" or "0" through an asynchronous apply, matching what the field reads at
        // construction.
        UserStore.prefs.edit().putString(PracticeStorageKey.CHINESE_PINYIN_TIPS, if (pinyinTips) "1" else "0").apply()
    }
}
