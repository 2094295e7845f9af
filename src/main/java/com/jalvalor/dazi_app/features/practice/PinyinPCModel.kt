/*
 * Runs a typing drill over one pinyin test step. It turns the step's items into display blocks of
 * code cells, checks each key stroke against the cell at the cursor, and keeps timing, accuracy
 * and speed in Compose state. buildBlocks gives each block a startIndex, so one global index into
 * states maps back to a cell through cellAt, and expected and activeCodes read from that cursor.
 * Input is accepted only after start; typing the last cell sets completing, and after half a
 * second handleComplete freezes the statistics and calls onComplete. reset rebuilds all of this,
 * while teardown cancels the shared MainScope.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.jalvalor.dazi_app.core.service.CourseService
import com.jalvalor.dazi_app.core.ui.KeySound

import kotlin.math.max
import kotlin.math.roundToInt

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job

class PinyinPCModel(val test: CourseService.TestStep) {
    /**
     * Filled in init from the test step, falling back to 600 seconds, 85 percent accuracy and a
     * speed of 3 when the step leaves a value null.
     */
    var config: TestFeedbackConfig = TestFeedbackConfig()
        private set

    val blocks = mutableStateListOf<PCBlock>()
    /**
     * One entry per code cell across all blocks; states[i] belongs to the block whose startIndex
     * <= i < startIndex + cells.size.
     */
    val states = mutableStateListOf<BoxState>()
    var currentIndex by mutableIntStateOf(0)
        private set
    var isActive by mutableStateOf(false)
    var showFeedback by mutableStateOf(false)
    var hint by mutableStateOf("")
        private set
    var showErrorModal by mutableStateOf(false)
    var statistics by mutableStateOf(PracticeStatistics())
        private set
    var isSubmitting by mutableStateOf(false)

    var onProgress: ((Int) -> Unit)? = null
    var onRefresh: (() -> Unit)? = null
    var onTogglePause: (() -> Unit)? = null
    var onComplete: (suspend (PracticeStatistics) -> Unit)? = null

    private var startTime: Long = 0
    private var totalStrokes = 0
    private var correctStrokes = 0
    private var consecutiveErrors = 0
    val totalCodeCount: Int get() = states.size
    /**
     * Positions erased with Backspace while they were ERROR; a later correct stroke there becomes
     * BACK instead of CORRECT, so corrected cells stay marked until buildBlocks clears the set.
     */
    private val backspaceIndexes = mutableSetOf<Int>()
    private var completing = false

    private var timerJob: Job? = null
    private var completeJob: Job? = null
    /**
     * MainScope runs on the main dispatcher, so the timer and completion jobs update Compose state
     * on the main thread.
     */
    private val scope = MainScope()

    init {
        config = TestFeedbackConfig(
            maxDuration = test.maxDuration ?: 600.0,
            minAccuracy = test.minAccuracy ?: 85.0,
            minSpeed = test.minSpeed ?: 3.0
        )
        buildBlocks()
    }

    private fun buildBlocks() {
        blocks.clear()
        val pinyin = test.pinyin ?: emptyList()
        val allBlocks = mutableListOf<PCBlock>()

        for (item in pinyin) {
            val first = item.getOrNull(0) ?: ""
            val second = item.getOrNull(1) ?: ""

            // A newline item gives an Enter cell plus a LINE_BREAK block with no cells, which only
            // blockRows uses to end a display row.
            if (first == "\n" || first.firstOrNull() == '\n') {
                allBlocks.add(PCBlock(PCBlockKind.ENTER_KEY, "", listOf(PCCodeCell("\n", "⏎"))))
                allBlocks.add(PCBlock(PCBlockKind.LINE_BREAK, "", emptyList()))
                continue
            }

            if (second == "\t") {
                allBlocks.add(PCBlock(PCBlockKind.TAB, "", listOf(PCCodeCell("\t", "→"))))
                continue
            }

            if (second.isNotEmpty()) {
                // Cell i expects syllable letter i and displays character i of second with its
                // digits removed, or the letter itself once that string runs out.
                val syllable = PinyinData.pinyinWithoutTone(second)
                val tones = second.filter { !it.isDigit() }
                val cells = syllable.mapIndexed { i, ch ->
                    val tone = if (i < tones.length) tones[i].toString() else ch.toString()
                    PCCodeCell(ch.lowercase(), tone)
                }
                allBlocks.add(PCBlock(PCBlockKind.REGULAR, first, cells))
            } else {
                // An item with no second part becomes a single cell that expects the normalized,
                // lowercased first part.
                val normalized = PinyinData.normalizeString(first).lowercase()
                val cells = listOf(PCCodeCell(normalized, first))
                allBlocks.add(PCBlock(PCBlockKind.SINGLE, first, cells))
            }
        }

        // Example: blocks with 2, 1, 0 and 3 cells get startIndex 0, 2, 3 and 3; cursor ends at 6,
        // so states holds 6 PENDING entries.
        var cursor = 0
        for (block in allBlocks) {
            block.startIndex = cursor
            cursor += block.cells.size
        }
        blocks.addAll(allBlocks)
        states.clear()
        states.addAll(List(cursor) { BoxState.PENDING })
        currentIndex = 0
        backspaceIndexes.clear()
    }

    fun start() {
        isActive = true
        showFeedback = false
        // A zero startTime means the drill has not begun; a later start keeps the first start time
        // and timer, so elapsed time keeps counting from the first start.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis()
            startTimer()
        }
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = scope.launch {
            // Runs until handleComplete, reset or teardown cancels it, so elapsed time refreshes
            // even without key strokes.
            while (true) {
                delay(1000)
                updateStatistics()
            }
        }
    }

    fun handleKey(key: String) {
        if (!isActive || showFeedback || completing) return

        if (key == "Backspace") {
            // Backspace leaves totalStrokes and correctStrokes unchanged, so an erased miss still
            // lowers accuracy.
            if (currentIndex <= 0) return
            currentIndex--
            if (states[currentIndex] == BoxState.ERROR) {
                backspaceIndexes.add(currentIndex)
            }
            states[currentIndex] = BoxState.PENDING
            updateStatistics()
            return
        }

        val mappedKey = when (key) {
            "Space" -> " "
            "Enter" -> "\n"
            "Tab" -> "\t"
            else -> if (key.length > 1) return else key
        }

        val normalized = PinyinData.normalizeString(mappedKey).lowercase()
        // Null once the cursor is past the last cell.
        val expected = expected ?: return
        if (currentIndex >= states.size) return

        totalStrokes++
        if (normalized == expected) {
            KeySound.playClick()
            correctStrokes++
            consecutiveErrors = 0
            states[currentIndex] = if (backspaceIndexes.contains(currentIndex)) BoxState.BACK else BoxState.CORRECT
        } else {
            KeySound.playError()
            consecutiveErrors++
            states[currentIndex] = BoxState.ERROR
        }
        currentIndex++
        updateStatistics()
        checkConsecutive()
        // completing is set at once so strokes arriving during the 500 ms delay are dropped.
        if (currentIndex >= states.size) {
            completing = true
            completeJob = scope.launch {
                delay(500)
                handleComplete()
            }
        }
    }

    private fun checkConsecutive() {
        // Ten or more misses in a row open the error modal, four to nine show the hint, and any
        // correct stroke resets the count to zero.
        if (consecutiveErrors >= 10) {
            hint = ""
            showErrorModal = true
        } else if (consecutiveErrors >= 4) {
            hint = "连续输错时，先看当前编码块，再恢复速度。"
        } else {
            hint = ""
        }
    }

    private fun handleComplete() {
        completing = false
        timerJob?.cancel()
        // Elapsed is at least one second here, so the speed division never sees zero.
        val elapsed = max(1, ((System.currentTimeMillis() - startTime) / 1000).toInt())
        val accuracy = if (totalStrokes == 0) 0 else ((correctStrokes.toDouble() / totalStrokes) * 100).roundToInt()
        // Speed counts five codes as one word, per minute
        val speed = if (totalCodeCount < 5 || elapsed <= 0) 0 else ((totalCodeCount.toDouble() / 5) * 60 / elapsed).roundToInt()
        statistics = PracticeStatistics(speed, accuracy, elapsed)
        showFeedback = true
        val stats = statistics
        onComplete?.let { cb -> scope.launch { cb(stats) } }
    }

    fun updateStatistics() {
        // Once feedback is shown, late timer ticks cannot overwrite the final statistics.
        if (startTime <= 0 || showFeedback) return
        val elapsed = max(0, ((System.currentTimeMillis() - startTime) / 1000).toInt())
        val accuracy = if (totalStrokes == 0) 0 else ((correctStrokes.toDouble() / totalStrokes) * 100).roundToInt()
        // The live speed counts the codes passed so far, unlike the final speed, which uses all
        // codes; 20 codes at 30 seconds give 8.
        val speed = if (currentIndex < 5 || elapsed <= 0) 0 else ((currentIndex.toDouble() / 5) * 60 / elapsed).roundToInt()
        statistics = PracticeStatistics(speed, accuracy, elapsed)
        if (totalCodeCount > 0) {
            // Progress is a rounded percent: 3 of 12 codes reports 25.
            onProgress?.invoke(((currentIndex.toDouble() / totalCodeCount) * 100).roundToInt())
        }
    }

    /**
     * Clearing startTime makes the next start call restart both the clock and the timer.
     */
    fun reset() {
        timerJob?.cancel()
        completeJob?.cancel()
        startTime = 0
        totalStrokes = 0
        correctStrokes = 0
        consecutiveErrors = 0
        completing = false
        showFeedback = false
        hint = ""
        statistics = PracticeStatistics()
        buildBlocks()
        onProgress?.invoke(0)
    }

    /**
     * Shows "..." until five codes are typed, matching the zero speed below five.
     */
    val speedDisplay: String get() = if (currentIndex < 5) "..." else statistics.speed.toString()

    fun cellAt(globalIndex: Int): PCCodeCell? {
        for (b in blocks) {
            // Blocks with no cells share their startIndex with the next block, so skipping them
            // keeps the lookup on the block that owns the index.
            if (b.cells.isEmpty()) continue
            if (globalIndex >= b.startIndex && globalIndex < b.startIndex + b.cells.size) {
                return b.cells[globalIndex - b.startIndex]
            }
        }
        return null
    }

    val expected: String? get() = cellAt(currentIndex)?.expected

    val activeCodes: List<String> get() {
        val key = expected ?: return emptyList()
        // Maps the expected character to its keyboard codes through KeyboardKeys and drops empty
        // codes, giving the UI the keys to highlight.
        return KeyboardKeys.getCodeByKey(key).filter { it.isNotEmpty() }
    }

    // Wraps blocks into rows fitting the window width; line breaks and Enter keys always end a row
    fun blockRows(windowWidth: Float): List<PCBlockRow> {
        // Leaves a 44-unit margin but never goes below 220: a 300-wide window gives 256, a
        // 200-wide window gives 220.
        val maxWidth = max(220f, windowWidth - 16f - 28f)
        val gap = 8f
        val rows = mutableListOf<PCBlockRow>()
        var current = mutableListOf<PCBlock>()
        var width = 0f

        for (block in blocks) {
            if (block.kind == PCBlockKind.LINE_BREAK) {
                if (current.isNotEmpty()) rows.add(PCBlockRow(current, justify = false))
                current = mutableListOf()
                width = 0f
                continue
            }
            // Each block's width counts an 8-unit gap after it.
            val blockWidth = block.visualWidth + gap

            if (block.kind == PCBlockKind.ENTER_KEY) {
                current.add(block)
                rows.add(PCBlockRow(current, justify = false))
                current = mutableListOf()
                width = 0f
                continue
            }

            // A block wider than maxWidth still goes alone onto an empty row instead of wrapping
            // forever.
            if (width + blockWidth > maxWidth && current.isNotEmpty()) {
                // justify marks a wrap caused by width, not by an explicit line break.
                rows.add(PCBlockRow(current, justify = true))
                current = mutableListOf()
                width = 0f
            }
            current.add(block)
            width += blockWidth
        }
        // The last row is never justified, as is usual for a final line of text.
        if (current.isNotEmpty()) rows.add(PCBlockRow(current, justify = false))
        return rows
    }

    fun teardown() {
        timerJob?.cancel()
        // Cancelling the scope also stops any pending completion, and the model cannot launch new
        // jobs afterwards.
        scope.cancel()
    }
}
