/*
 * Runs an English typing lesson. It cuts the engine's lesson text into lines of at most
 * charsPerLine characters, stores each line as a list of cells, and grades each input string from
 * the UI against those cells. handleInput filters the raw text, processInput moves between lines,
 * and afterInput reports progress, statistics and error hints to the engine. The first non-empty
 * input starts a one-second timer that adds up totalTime for the speed figure, and finishLesson
 * submits through the engine after a short delay. The UI watches the Compose state fields and
 * reloads its text field from currentInputValue whenever inputResetSignal changes.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.jalvalor.dazi_app.core.ui.ToastCenter

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The lines are built once in init from engine.lesson, so the lesson must already be set when this
 * model is created; reset rebuilds them from the engine's current lesson.
 */
class LessonEnglishModel(
    private val engine: PracticeEngine,
    private val charsPerLine: Int,
) {
    /**
     * lines and inputValues run in parallel: inputValues[i] holds the typed text for lines[i], and
     * updateLine keeps the cells' input and status in step with it.
     */
    val lines: SnapshotStateList<List<EnglishCell>> = mutableStateListOf()
    val inputValues: SnapshotStateList<String> = mutableStateListOf()
    var currentLine by mutableIntStateOf(0)
        private set
    var currentInputValue by mutableStateOf("")
        private set
    /**
     * Only a change in this counter matters. It goes up each time the model replaces the field's
     * text, for example when the current line changes.
     */
    var inputResetSignal by mutableIntStateOf(0)
        private set
    var hint by mutableStateOf("")
        private set
    var showErrorModal by mutableStateOf(false)
    var totalTime by mutableIntStateOf(0)
        private set

    /**
     * A startTime of zero means typing has not begun; ensureStarted and setPaused both test for
     * it.
     */
    private var startTime = 0L
    private var lastTick = 0L
    /**
     * This flag lets finishLesson submit only once per run, until reset clears it.
     */
    private var hasSubmitted = false
    private var timerJob: Job? = null
    private val scope: CoroutineScope = MainScope()
    private var lastToastTime = 0L

    init {
        buildLines()
    }

    private fun buildLines() {
        lines.clear()
        // Both real newlines and the two-character sequence backslash-n count as line breaks. A
        // missing lesson gives an empty source, which yields zero lines.
        val source = (engine.lesson?.text ?: "").replace("\r\n", "\n").replace("\\n", "\n")
        val chunks = mutableListOf<String>()
        if (!source.contains("\n")) {
            // Single paragraph: wrap word by word, splitting words longer than a line
            val words = source.trim(' ', '\t', '\r').split(" ").filter { it.isNotEmpty() }
            var current = ""
            words.forEach { word ->
                when {
                    // With charsPerLine 5, the words "ab cdefghijkl m" become the chunks "ab",
                    // "cdefg", "hijkl", "m". The leftover piece of a split word becomes the
                    // current line and can take later words if they fit.
                    word.length > charsPerLine -> {
                        if (current.isNotEmpty()) chunks.add(current)
                        current = word
                        while (current.length > charsPerLine) {
                            chunks.add(current.take(charsPerLine))
                            current = current.drop(charsPerLine)
                        }
                    }
                    current.isEmpty() -> current = word
                    // The +1 counts the joining space, so a joined line stays within charsPerLine.
                    current.length + 1 + word.length <= charsPerLine -> current += " $word"
                    else -> {
                        chunks.add(current)
                        current = word
                    }
                }
            }
            if (current.isNotEmpty()) chunks.add(current)
        } else {
            // Explicit line breaks: keep each line, splitting only those longer than a line
            source.split("\n").forEach { line ->
                var text = line.trim(' ', '\t', '\r')
                while (text.length > charsPerLine) {
                    chunks.add(text.take(charsPerLine))
                    text = text.drop(charsPerLine)
                }
                // Blank source lines add no chunk, so no line has zero cells.
                if (text.isNotEmpty()) chunks.add(text)
            }
        }
        // Each character becomes one cell, so a chunk's length is how many characters processInput
        // accepts on that line.
        lines.addAll(chunks.map { line -> line.map { EnglishCell(char = it) } })
        inputValues.clear()
        inputValues.addAll(List(lines.size) { "" })
        currentLine = 0
        currentInputValue = ""
        inputResetSignal += 1
    }

    fun handleInput(raw: String) {
        // When the lesson is not started, is paused, or has no lines, the input is refused and the
        // field is reset to the stored text.
        if (!engine.isStarted || engine.isPaused || currentLine !in lines.indices) {
            currentInputValue = if (currentLine in lines.indices) inputValues[currentLine] else ""
            return
        }
        var normalized = PinyinData.normalizeString(raw).replace("\r", "").replace("\n", "")
        // Any character outside codes 32 to 126, other than code 165, is stripped. The toast
        // appears at most once every two seconds.
        if (normalized.any { it.code !in 32..126 && it.code != 165 }) {
            val now = System.currentTimeMillis()
            if (now - lastToastTime > 2000) {
                lastToastTime = now
                ToastCenter.show("请切换到英文键盘", durationMillis = 2000L)
            }
            normalized = normalized.filter { it.code in 32..126 || it.code == 165 }
            // If stripping leaves the stored text unchanged, the field is resynced and nothing is
            // graded.
            if (normalized == inputValues[currentLine]) {
                currentInputValue = normalized
                return
            }
        }
        processInput(normalized)
        afterInput()
    }

    private fun processInput(value: String) {
        // The timer starts only on non-empty input, so time before the first keystroke is not
        // counted.
        if (value.isNotEmpty()) ensureStarted()
        val count = lines[currentLine].size
        val previous = inputValues[currentLine]
        // When the text gets shorter and the field is empty on any line but the first, the model
        // moves back a line and loads that line's text into the field, so deleting can carry
        // across lines.
        if (value.length < previous.length) {
            if (value.isEmpty() && currentLine > 0) {
                updateLine(currentLine, "")
                currentLine -= 1
                updateLine(currentLine, inputValues[currentLine])
                currentInputValue = inputValues[currentLine]
                inputResetSignal += 1
            } else {
                updateLine(currentLine, value)
                currentInputValue = value
            }
            return
        }
        when {
            // When the input is longer than the line, the first count characters fill the line and
            // only the last character starts the next line. Pasting "abcdef" into a 3-cell line
            // keeps "abc", carries "f", and keeps neither "d" nor "e".
            value.length > count -> {
                updateLine(currentLine, value.take(count))
                if (currentLine == lines.size - 1) finishLesson() else {
                    val last = value.takeLast(1)
                    currentLine += 1
                    updateLine(currentLine, last)
                    currentInputValue = last
                    inputResetSignal += 1
                }
            }
            else -> {
                updateLine(currentLine, value)
                currentInputValue = value
                // Filling a line exactly moves to an empty next line, or finishes the lesson on
                // the last line.
                if (value.length == count) {
                    if (currentLine == lines.size - 1) finishLesson() else {
                        currentLine += 1
                        updateLine(currentLine, "")
                        currentInputValue = ""
                        inputResetSignal += 1
                    }
                }
            }
        }
    }

    /**
     * The whole cell list is replaced, so the state list registers a change. Characters are
     * compared after PinyinData.normalizeChar, and cells past the typed length go back to NONE.
     */
    private fun updateLine(index: Int, value: String) {
        if (index !in lines.indices) return
        inputValues[index] = value
        lines[index] = lines[index].mapIndexed { i, cell ->
            if (i < value.length) {
                val input = value[i]
                cell.copy(input = input, status = if (PinyinData.normalizeChar(input) == PinyinData.normalizeChar(cell.char)) EnglishCellState.CORRECT else EnglishCellState.WRONG)
            } else cell.copy(input = null, status = EnglishCellState.NONE)
        }
    }

    /**
     * Jumping to a line regrades its stored text and loads that text into the field.
     */
    fun selectLine(index: Int) {
        if (index !in lines.indices) return
        currentLine = index
        updateLine(index, inputValues[index])
        currentInputValue = inputValues[index]
        inputResetSignal += 1
    }

    private fun afterInput() {
        updateProgress()
        updateStatistics()
        checkConsecutiveErrors()
        // The full completion check runs only once progress reaches 98. It requires every line to
        // be typed to at least its length.
        if (engine.progress >= 98) checkCompletion()
    }

    private fun checkCompletion() {
        if (lines.indices.all { inputValues[it].length >= lines[it].size }) finishLesson()
    }

    private fun finishLesson() {
        if (hasSubmitted) return
        hasSubmitted = true
        timerJob?.cancel()
        updateStatistics()
        // The submit is launched on the main scope and runs 100 ms later. finishLesson can be
        // reached from processInput, checkCompletion or tick.
        scope.launch { delay(100); engine.handleSubmit() }
    }

    private fun updateProgress() {
        val total = lines.sumOf { it.size }
        if (total <= 0) return
        // Each line's typed length is capped at that line's length. For two 10-cell lines typed to
        // 10 and 5 characters, progress is 15/20, which reports 75.
        val completed = inputValues.indices.sumOf { minOf(inputValues[it].length, lines[it].size) }
        engine.reportProgress(((completed.toDouble() / total) * 100).roundToInt())
    }

    private fun updateStatistics() {
        // Nothing is reported until at least one second has been counted, which also keeps the
        // time divisor above zero.
        if (totalTime <= 0) return
        val cells = lines.flatten().filter { it.input != null }
        val correct = cells.count { it.status == EnglishCellState.CORRECT }
        // Speed counts five typed characters as one word, using integer division. For example, 150
        // typed cells in 120 seconds gives 30 / 2 = 15. Accuracy is the percentage of typed cells
        // marked CORRECT.
        engine.reportStatistics(PracticeStatistics(((cells.size / 5) / (totalTime / 60.0)).roundToInt(), if (cells.isEmpty()) 0 else ((correct.toDouble() / cells.size) * 100).roundToInt(), totalTime))
    }

    private fun ensureStarted() {
        if (startTime != 0L) return
        startTime = System.currentTimeMillis()
        lastTick = startTime
        startTimer()
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = scope.launch { while (true) { delay(1000); tick() } }
    }

    private fun tick() {
        if (engine.isPaused || hasSubmitted) return
        val now = System.currentTimeMillis()
        // Each tick adds the whole seconds since the last tick rather than a fixed one, so a late
        // tick still counts the real elapsed time.
        totalTime += maxOf(0, ((now - lastTick) / 1000).toInt())
        lastTick = now
        updateStatistics()
        // Every fifth counted second also rechecks completion.
        if (totalTime % 5 == 0) checkCompletion()
    }

    fun setPaused(paused: Boolean) {
        // Pausing stops the timer. Resuming sets lastTick to now so the paused time is not
        // counted, and restarts the timer only if typing has begun.
        if (paused) { timerJob?.cancel(); updateStatistics() }
        else if (startTime > 0) { lastTick = System.currentTimeMillis(); startTimer() }
    }

    fun teardown() {
        timerJob?.cancel()
        // Once the scope is cancelled, neither the timer nor a pending submit can run again.
        scope.cancel()
    }

    /**
     * Puts the model back in its pre-start state, rebuilds the lines, and clears the engine's
     * progress and statistics.
     */
    fun reset() {
        timerJob?.cancel()
        startTime = 0
        totalTime = 0
        hasSubmitted = false
        hint = ""
        showErrorModal = false
        buildLines()
        engine.reportProgress(0)
        engine.reportStatistics(PracticeStatistics())
    }

    /**
     * Finds the longest run of WRONG cells among the typed cells of the current line; untyped
     * cells do not break a run. A run of ten or more opens the modal, and a run of four to nine
     * shows the hint.
     */
    private fun checkConsecutiveErrors() {
        if (currentLine !in lines.indices) return
        var maxError = 0; var error = 0
        lines[currentLine].forEach { cell ->
            if (cell.input != null) {
                if (cell.status == EnglishCellState.WRONG) { error += 1; maxError = maxOf(maxError, error) } else error = 0
            }
        }
        when {
            maxError >= 10 -> { hint = ""; showErrorModal = true }
            maxError >= 4 -> hint = "请确认英文键盘，按当前行从左到右输入。"
            else -> hint = ""
        }
    }
}
