/*
 * Turns the current lesson into pinyin blocks, one for each non-whitespace character that has a
 * tone entry, and checks typing against them block by block. handleInput drops input while the
 * engine is not started, is paused, or after submission. processInput compares newly appended
 * letters with the current block's target, moves between blocks and carries extra input forward.
 * After each accepted input, afterInput reports progress and statistics to the engine and sets the
 * hint or error modal from the run of wrong letters. A one-second timer adds to totalTime from the
 * first non-empty input. Once every block is done, the engine is asked to submit once.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jalvalor.dazi_app.core.session.UserStore
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 拼音模块的独立模型，接管独立输入和练习时间统计
class LessonPinyinModel(private val engine: PracticeEngine) {
    val blocks = mutableStateListOf<PinyinBlock>()
    var currentIndex by mutableIntStateOf(0)
        private set
    var currentInputValue by mutableStateOf("")
        private set
    /**
     * Only ever incremented; each change marks a point where the model, not typing, replaced
     * currentInputValue.
     */
    var inputResetSignal by mutableIntStateOf(0)
        private set
    var hint by mutableStateOf("")
        private set
    var showErrorModal by mutableStateOf(false)
    /**
     * Read once at construction: true only when the stored value is "1", so a missing key means
     * off.
     */
    var autoPronunciation by mutableStateOf(
        UserStore.prefs.getString(PracticeStorageKey.PRONUNCIATION_ENABLED, null) == "1"
    )
        private set
    var enableAutoScroll by mutableStateOf(false)
        private set
    var totalTime by mutableIntStateOf(0)
        private set

    private val scope = MainScope()
    private var timerJob: Job? = null
    private var startTime = 0L
    private var lastTick = 0L
    private var totalKeystrokes = 0
    private var correctKeystrokes = 0
    /**
     * Set back to zero only by a correct letter or by reset.
     */
    private var consecutiveErrors = 0
    private var hasSubmitted = false

    init { buildBlocks() }

    private fun buildBlocks() {
        blocks.clear()
        val lesson = engine.lesson ?: return
        // Characters are paired with the JSON arrays by position after whitespace is removed, so
        // the text "你 好" pairs "你" with element 0 and "好" with element 1.
        val chars = lesson.text.filter { !it.isWhitespace() }.map { it.toString() }
        val pinyinArray = decodeJSONArray(lesson.pinyin)
        val toneArray = decodeJSONArray(lesson.pinyinTone)
        chars.forEachIndexed { index, character ->
            val base = pinyinArray.getOrNull(index).orEmpty()
            val tone = toneArray.getOrNull(index).orEmpty()
            // Characters with an empty or missing tone get no block, so a block's index can be
            // lower than its character's index.
            if (tone.isNotEmpty()) blocks.add(PinyinBlock.create(character, base, tone))
        }
        currentIndex = 0
        currentInputValue = ""
        inputResetSignal += 1
    }

    private fun decodeJSONArray(raw: String): List<String> {
        if (raw.isBlank()) return emptyList()
        // Malformed JSON gives an empty list; an empty tone list leaves the lesson with no blocks
        // at all.
        return try { lessonPinyinJson.decodeFromString<List<String>>(raw) } catch (e: Exception) { emptyList() }
    }

    fun handleInput(raw: String) {
        // Rejected input is not kept: the view is set back to the stored value of the current
        // block.
        if (!engine.isStarted || engine.isPaused || currentIndex !in blocks.indices || hasSubmitted) {
            // 恢复视图到当前块值
            val block = blocks.getOrNull(currentIndex)
            currentInputValue = block?.value.orEmpty()
            return
        }
        val normalized = raw.lowercase().replace("\n", "").replace("\r", "")
        processInput(normalized)
        afterInput()
    }

    private fun processInput(value: String) {
        if (value.isNotEmpty()) {
            ensureStarted()
            enableAutoScroll = true
        }
        // currentIndex is valid here: handleInput checked it, and the recursive call follows a
        // successful moveToNext.
        val block = blocks[currentIndex]
        val target = block.target
        val oldLength = block.value.length
        // Only newly appended characters are counted, so deletions never change the keystroke
        // totals. A character past the target length is counted in the block it carries into.
        if (value.length > oldLength) {
            // Example: target "hao", old value "h", new value "hax" counts positions 1 and 2,
            // where 'a' is correct and 'x' is wrong, leaving consecutiveErrors at 1.
            for (position in oldLength until minOf(value.length, target.length)) {
                totalKeystrokes++
                if (value[position] == target[position]) {
                    correctKeystrokes++
                    consecutiveErrors = 0
                } else {
                    consecutiveErrors++
                }
            }
        }
        // Input longer than the target completes this block and carries the excess on, after the
        // next block's own value. On the last block, moveToNext returns false, the excess is
        // dropped and the lesson checks for completion.
        if (value.length > target.length) {
            completeBlock(currentIndex)
            val remaining = value.drop(target.length)
            // Example: target "ni" and value "nih" complete this block, then feed the next block
            // its stored value plus "h".
            if (moveToNext()) processInput(blocks[currentIndex].value + remaining) else checkCompletion()
            return
        }
        val states = target.indices.map { position ->
            when {
                position >= value.length -> PinyinLetterState.PENDING
                value[position] == target[position] -> PinyinLetterState.CORRECT
                else -> PinyinLetterState.WRONG
            }
        }
        // isComplete needs an exact match, but a full-length value is still replaced by the target
        // in completeBlock below.
        blocks[currentIndex] = block.copy(value = value, letterStates = states, isComplete = value == target)
        currentInputValue = value
        // Clearing a block that held text steps back to the previous block if that one is
        // complete, so further deletions edit it.
        if (value.isEmpty() && oldLength > 0) {
            if (currentIndex > 0 && blocks[currentIndex - 1].isComplete) {
                blocks[currentIndex] = blocks[currentIndex].copy(
                    letterStates = List(blocks[currentIndex].target.length) { PinyinLetterState.PENDING },
                )
                currentIndex -= 1
                currentInputValue = blocks[currentIndex].value
                inputResetSignal += 1
            }
            return
        }
        if (value.length >= target.length) {
            // Only non-final blocks advance and auto-play the next block's sound; the final block
            // checks whether the lesson is finished.
            if (currentIndex == blocks.size - 1) {
                completeBlock(currentIndex)
                checkCompletion()
            } else {
                completeBlock(currentIndex)
                moveToNext()
                if (autoPronunciation) playPronunciation()
            }
        }
    }

    private fun completeBlock(index: Int) {
        // An index out of range does nothing.
        val block = blocks.getOrNull(index) ?: return
        blocks[index] = block.copy(
            value = block.target,
            letterStates = List(block.target.length) { PinyinLetterState.CORRECT },
            isComplete = true,
        )
    }

    private fun moveToNext(): Boolean {
        // On the last block it returns false and leaves the index unchanged.
        if (currentIndex >= blocks.size - 1) return false
        currentIndex += 1
        currentInputValue = blocks[currentIndex].value
        inputResetSignal += 1
        return true
    }

    /**
     * Jumps to any block, complete or not, without touching timing or counters.
     */
    fun focusBlock(index: Int) {
        if (index !in blocks.indices) return
        currentIndex = index
        currentInputValue = blocks[index].value
        inputResetSignal += 1
    }

    private fun afterInput() {
        updateProgress()
        updateStatistics()
        when {
            // Ten or more wrong letters in a row open the modal and clear the hint; four to nine
            // show the hint.
            consecutiveErrors >= 10 -> {
                hint = ""
                showErrorModal = true
            }
            consecutiveErrors >= 4 -> hint = "当前拼音按无声调输入，可点读音或拼读确认。"
            else -> hint = ""
        }
    }

    private fun checkCompletion() {
        // A block counts as done when it is marked complete or its value is at least as long as
        // its target.
        if (blocks.any { !it.isComplete && it.value.length < it.target.length }) return
        if (!hasSubmitted) {
            hasSubmitted = true
            timerJob?.cancel()
            // A lesson finished within its first second counts as 1 s, so the submit carries its
            // statistics.
            totalTime = maxOf(1, totalTime)
            updateStatistics()
            // hasSubmitted ensures one submit until reset; the submit runs on the main scope after
            // a 100 ms delay.
            scope.launch { delay(100); engine.handleSubmit() }
        }
    }

    private fun updateProgress() {
        val total = blocks.sumOf { it.target.length }
        // With no blocks, no progress is reported.
        if (total <= 0) return
        val completed = blocks.sumOf { block ->
            if (block.isComplete) block.target.length else minOf(block.value.length, block.target.length)
        }
        // Example: a completed "ni" plus "hao" with value "h" gives 3 of 5 letters, reported as
        // 60.
        engine.reportProgress(((completed.toDouble() / total) * 100.0).roundToInt())
    }

    private fun updateStatistics() {
        if (totalTime <= 0) return
        val length = blocks.sumOf { (if (it.isComplete) it.target else it.value).length }
        // Letters divided by five, per minute: 30 letters in 60 s give 6.
        val speed = ((length.toDouble() / 5.0) / (totalTime.toDouble() / 60.0)).roundToInt()
        // With no keystrokes yet, accuracy is reported as 0 rather than dividing by zero.
        val accuracy = if (totalKeystrokes == 0) 0 else ((correctKeystrokes.toDouble() / totalKeystrokes) * 100.0).roundToInt()
        engine.reportStatistics(PracticeStatistics(speed = speed, accuracy = accuracy, duration = totalTime))
    }

    private fun ensureStarted() {
        // A nonzero startTime marks the session as started; reset sets it back to zero.
        if (startTime != 0L) return
        startTime = System.currentTimeMillis()
        lastTick = startTime
        startTimer()
    }

    private fun startTimer() {
        timerJob?.cancel()
        // Loops until the job is cancelled by pause, reset, completion or teardown.
        timerJob = scope.launch { while (true) { delay(1000); tick() } }
    }

    private fun tick() {
        if (engine.isPaused || hasSubmitted) return
        val now = System.currentTimeMillis()
        // Only whole seconds are added, and lastTick moves to now, so a gap of 1.9 s adds 1 and
        // the remaining 0.9 s is dropped.
        totalTime += maxOf(0, ((now - lastTick) / 1000).toInt())
        lastTick = now
        updateStatistics()
    }

    fun setPaused(paused: Boolean) {
        if (paused) {
            timerJob?.cancel()
            updateStatistics()
        } else if (startTime > 0) {
            lastTick = System.currentTimeMillis()
            startTimer()
        }
    }

    /**
     * After the scope is cancelled, the timer and any pending submit no longer run on it.
     */
    fun teardown() { timerJob?.cancel(); scope.cancel(); AudioPlayer.stop() }

    /**
     * Counters and flags are cleared before buildBlocks, then the engine gets zero progress and
     * empty statistics.
     */
    fun reset() {
        timerJob?.cancel()
        startTime = 0
        totalTime = 0
        totalKeystrokes = 0
        correctKeystrokes = 0
        consecutiveErrors = 0
        hasSubmitted = false
        hint = ""
        showErrorModal = false
        enableAutoScroll = false
        buildBlocks()
        engine.reportProgress(0)
        engine.reportStatistics(PracticeStatistics())
    }

    fun playPronunciation() {
        val block = blocks.getOrNull(currentIndex) ?: return
        // The file name is the current block's tonePinyin with ".mp3", loaded from the given base
        // URL.
        AudioPlayer.play("${block.tonePinyin}.mp3", "https://audio-cdn.example/audio/mp3/")
    }

    fun playSpelling() {
        val block = blocks.getOrNull(currentIndex) ?: return
        AudioPlayer.playSpell(block.tonePinyin)
    }

    fun toggleAutoPronunciation() {
        autoPronunciation = !autoPronunciation
        // Saved as "1" or "0", the form read back when the model is constructed.
        UserStore.prefs.edit().putString(PracticeStorageKey.PRONUNCIATION_ENABLED, if (autoPronunciation) "1" else "0").apply()
        if (autoPronunciation) playPronunciation()
    }
}
