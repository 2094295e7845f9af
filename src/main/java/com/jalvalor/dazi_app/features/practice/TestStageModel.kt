/*
 * Runs a timed typing test over a list of steps, typing the first text string of each step one
 * character at a time. handleKey checks each key against the expected character, marks that
 * position, and moves the cursor. Keystrokes and a once-per-second timer on the main-thread scope
 * both recompute live statistics and report percent progress. After a step's last character, a 500
 * ms pause loads the next step or computes the final results and launches onComplete. Keys count
 * only after start(); reset() goes back to the first step; after teardown() cancels the scope, no
 * more timer or advance work runs.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.jalvalor.dazi_app.core.service.CourseService
import com.jalvalor.dazi_app.core.ui.KeySound

import kotlin.math.roundToInt

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Four wrong keys in a row show a hint and ten open the error modal. Only a correct key sets the
 * count back to zero; backspace leaves it unchanged.
 */
private const val TEST_CONSECUTIVE_HINT_THRESHOLD = 4
private const val TEST_CONSECUTIVE_ERROR_THRESHOLD = 10

class TestStageModel(val tests: List<CourseService.TestStep>) {
    private val scope = MainScope()
    /**
     * Limits are read only from the first step. Missing values fall back to 600, 85 and 3.
     */
    var config = TestFeedbackConfig()
        private set
    
    var testIndex by mutableIntStateOf(0)
        private set

    var chars by mutableStateOf<List<Char>>(emptyList())
        private set

    private val wordStates = mutableStateListOf<BoxState>()
    var currentIndex by mutableIntStateOf(0)
        private set
    // 退格清除过错误的位置，再次输对时标记为 BACK
    private val backspaceErrorIndices = mutableSetOf<Int>()

    var isActive by mutableStateOf(false)
    var showFeedback by mutableStateOf(false)
    var hint by mutableStateOf("")
        private set
    var showErrorModal by mutableStateOf(false)

    private var startTime = 0L
    private var timerJob: Job? = null
    /**
     * Set during the 500 ms pause after a step's last character, so handleKey ignores keys until
     * the next step is loaded.
     */
    private var isAdvancingAfterDelay = false
    private var advanceJob: Job? = null
    /**
     * Sum of the lengths of finished steps, so that inputtedChars and progress keep counting
     * across steps.
     */
    private var archivedChars = 0

    private var totalStrokes = 0
    private var totalCorrect = 0
    private var consecutiveErrors = 0
    var onProgress: ((Int) -> Unit)? = null
    var onComplete: (suspend () -> Unit)? = null
    var onRefresh: (() -> Unit)? = null
    var onTogglePause: (() -> Unit)? = null

    var statistics by mutableStateOf(PracticeStatistics())
        private set

    var isSubmitting by mutableStateOf(false)

    /**
     * Keyed by the converted target character. Slot 0 counts correct keys and slot 1 counts wrong
     * keys.
     */
    private val keyStrokeStats = mutableMapOf<String, IntArray>()

    val states: SnapshotStateList<BoxState> get() = wordStates

    /**
     * Counts only the first string of each step; a step with no text adds 0.
     */
    val totalChars: Int
        get() = tests.sumOf { it.text.firstOrNull()?.length ?: 0 }

    val inputtedChars: Int
        get() = archivedChars + currentIndex

    val speedDisplay: String
        get() = if (inputtedChars < 5) "..." else "${statistics.speed}"

    val expectedChar: Char?
        get() = chars.getOrNull(currentIndex)

    val activeCodes: List<String>
        get() {
            val char = expectedChar ?: return emptyList()
            return KeyboardKeys.getCodeByKey(char.toString()).filter { it.isNotEmpty() }
        }

    init {
        val first = tests.firstOrNull()
        if (first != null) {
            config = TestFeedbackConfig(
                maxDuration = first.maxDuration ?: 600.0,
                minAccuracy = first.minAccuracy ?: 85.0,
                minSpeed = first.minSpeed ?: 3.0
            )
        }
        // With no tests, chars and the boxes stay empty, so expectedChar is null and every key is
        // ignored.
        loadCurrentTest()
    }

    private fun loadCurrentTest() {
        val test = tests.getOrNull(testIndex)
        val text = test?.text?.firstOrNull() ?: ""
        chars = text.toList()
        wordStates.clear()
        wordStates.addAll(MutableList(chars.size) { BoxState.PENDING })
        currentIndex = 0
        backspaceErrorIndices.clear()
    }

    fun start() {
        isActive = true
        showFeedback = false
        // Only the first start sets the clock and timer. Starting again after a pause keeps the
        // old start time, so paused time still counts toward duration.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis()
            startTimer()
        }
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = scope.launch {
            while (true) {
                delay(1000)
                updateStatistics()
            }
        }
    }

    fun handleKey(key: String) {
        if (!isActive || showFeedback || isAdvancingAfterDelay) return

        if (key == "Backspace") {
            handleBackspace()
            return
        }

        // Single-character keys pass through and "Space" becomes a space. Any other named key
        // returns before a stroke is counted.
        val pressChar = when {
            key.length <= 1 -> key
            key == "Space" -> " "
            else -> return
        }

        val target = expectedChar ?: return

        totalStrokes++
        val stats = keyStrokeStats.getOrPut(KeyboardKeys.convertChar(target.toString())) { intArrayOf(0, 0) }

        // Both sides go through PinyinData.normalizeString, so a key whose normalized form matches
        // the target's counts as correct.
        if (PinyinData.normalizeString(pressChar) == PinyinData.normalizeString(target.toString())) {
            KeySound.playClick()
            totalCorrect++
            consecutiveErrors = 0
            stats[0]++
            wordStates[currentIndex] = if (backspaceErrorIndices.contains(currentIndex)) BoxState.BACK else BoxState.CORRECT
            currentIndex++
            if (currentIndex >= chars.size) {
                finishCurrentTest()
            }
        } else {
            KeySound.playError()
            consecutiveErrors++
            stats[1]++
            wordStates[currentIndex] = BoxState.ERROR
            // A wrong key still moves the cursor on, and a wrong key on the last character also
            // finishes the step.
            currentIndex++
            if (currentIndex >= chars.size) {
                finishCurrentTest()
            }
        }
        updateStatistics()
        checkConsecutive()
    }

    private fun handleBackspace() {
        if (currentIndex <= 0) return
        currentIndex -= 1
        // The error is recorded before the box is reset, so a later correct entry shows as BACK.
        // Backspace does not undo stroke or accuracy counts.
        if (wordStates[currentIndex] == BoxState.ERROR) {
            backspaceErrorIndices.add(currentIndex)
        }
        wordStates[currentIndex] = BoxState.PENDING
        updateStatistics()
    }

    private fun checkConsecutive() {
        if (consecutiveErrors >= TEST_CONSECUTIVE_ERROR_THRESHOLD) {
            hint = ""
            showErrorModal = true
        } else if (consecutiveErrors >= TEST_CONSECUTIVE_HINT_THRESHOLD) {
            hint = "连续输错时，先看当前高亮字符，再恢复速度。"
        } else {
            hint = ""
        }
    }

    private fun finishCurrentTest() {
        isAdvancingAfterDelay = true
        advanceJob = scope.launch {
            delay(500)
            isAdvancingAfterDelay = false
            // Counted only after the delay, so during the pause inputtedChars equals archivedChars
            // plus chars.size, via currentIndex.
            archivedChars += chars.size

            // With three tests, indexes 0 and 1 advance and index 2 completes the test.
            if (testIndex < tests.size - 1) {
                testIndex++
                loadCurrentTest()
                updateStatistics()
            } else {
                handleTestComplete()
            }
        }
    }

    private fun handleTestComplete() {
        timerJob?.cancel()
        // Duration is at least 1 s. Example: 50 chars in 120 s gives 50/5 × 60/120 = 5.
        val elapsedSeconds = maxOf(1, ((System.currentTimeMillis() - startTime) / 1000).toInt())
        val accuracy = if (totalStrokes == 0) 0 else ((totalCorrect.toDouble() / totalStrokes) * 100).roundToInt()

        val finalTotal = totalChars
        // Uses totalChars, which at the end equals the number of characters typed.
        val speed = if (finalTotal < 5 || elapsedSeconds <= 0) 0 else ((finalTotal / 5.0) * 60 / elapsedSeconds).roundToInt()

        statistics = PracticeStatistics(
            speed = speed,
            accuracy = accuracy,
            duration = elapsedSeconds
        )
        showFeedback = true
        onComplete?.let { callback -> scope.launch { callback() } }
    }

    fun updateStatistics() {
        if (startTime <= 0L) return
        // The live duration may be 0, and speed then stays 0.
        val elapsedSeconds = maxOf(0, ((System.currentTimeMillis() - startTime) / 1000).toInt())
        val accuracy = if (totalStrokes == 0) 0 else ((totalCorrect.toDouble() / totalStrokes) * 100).roundToInt()
        
        val currentInput = inputtedChars
        val speed = if (currentInput < 5 || elapsedSeconds <= 0) 0 else ((currentInput / 5.0) * 60 / elapsedSeconds).roundToInt()

        // Once feedback is shown, the final results are not overwritten.
        if (!showFeedback) {
            statistics = PracticeStatistics(
                speed = speed,
                accuracy = accuracy,
                duration = elapsedSeconds
            )
        }

        val total = totalChars
        if (total > 0) {
            // Example: 30 of 120 characters gives 25.
            onProgress?.invoke(((currentInput.toDouble() / total) * 100).roundToInt())
        }
    }

    fun getDetail(): String {
        // Yields, for example, {"a":{"correct":3,"wrong":1}} in insertion order; an empty map
        // gives {}.
        return keyStrokeStats.entries.joinToString(prefix = "{", postfix = "}") {
            "\"${it.key}\":{\"correct\":${it.value[0]},\"wrong\":${it.value[1]}}"
        }
    }

    /**
     * isActive and showErrorModal keep their values. The timer restarts only on the next start(),
     * because startTime is back to 0.
     */
    fun reset() {
        timerJob?.cancel()
        advanceJob?.cancel()
        testIndex = 0
        startTime = 0L
        archivedChars = 0
        totalStrokes = 0
        totalCorrect = 0
        consecutiveErrors = 0
        keyStrokeStats.clear()
        isAdvancingAfterDelay = false
        showFeedback = false
        hint = ""
        statistics = PracticeStatistics()
        loadCurrentTest()
        onProgress?.invoke(0)
    }

    fun teardown() {
        timerJob?.cancel()
        // Once cancelled, the scope launches nothing more, so the model cannot be used again after
        // this.
        scope.cancel()
    }
}
