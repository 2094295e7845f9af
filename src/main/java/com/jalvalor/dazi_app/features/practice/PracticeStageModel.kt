/*
 * Runs a typing drill over a list of practice steps, using the first text of each step as the
 * characters to type. handleKey compares each key with the expected character, counts hits and
 * misses, and bumps the pulse counters. After the last character of a step it waits 800 ms on the
 * main scope and then calls advanceItem. goPrevItem and reset cancel that pending advance.
 * reportProgress sends a percentage to onProgress, and statistics and detail read the counts.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jalvalor.dazi_app.core.service.CourseService
import com.jalvalor.dazi_app.core.ui.KeySound
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 练习阶段逻辑模型
 * 管理字符索引查找、逐字校验、项目推进
 */
class PracticeStageModel(
    val practices: List<CourseService.PracticeStep>
) {
    // --- Observable state ---

    var practiceIndex by mutableIntStateOf(0)
        private set

    var charIndex by mutableIntStateOf(0)
        private set

    var isActive by mutableStateOf(false)

    var showComplete by mutableStateOf(false)

    /** 每次输错 +1 */
    var errorPulse by mutableIntStateOf(0)
        private set

    /** 每次输对 +1 */
    var successPulse by mutableIntStateOf(0)
        private set

    // --- Callbacks ---

    /** 全部完成时回调 */
    var onComplete: (() -> Unit)? = null

    /** 返回上一页回调 */
    var onGoBack: (() -> Unit)? = null

    /** 进度变动回调，参数：总体百分比 0-100 */
    var onProgress: ((Int) -> Unit)? = null

    // --- Internal state ---

    private var wrongCount = 0
    private var correctCount = 0
    private var startTime = 0L
    private var advancing = false
    private var advanceJob: Job? = null
    private val scope = MainScope()

    // --- Computed ---

    val currentChars: List<Char>
        get() {
            val item = practices.getOrNull(practiceIndex)
            val text = item?.text?.firstOrNull() ?: ""
            return text.toList()
        }

    val currentRow: List<Char>
        get() {
            val chars = currentChars
            // Characters are shown in rows of five: charIndex 7 gives row start 5, so currentRow
            // is characters 5 to 9 and indexInRow is 2.
            val charIdxRow = (charIndex / 5) * 5
            // Once a step is finished, charIndex equals the size: with 10 characters, the row
            // start is 10 and the row is empty.
            if (charIdxRow >= chars.size) return emptyList()
            return chars.subList(charIdxRow, minOf(charIdxRow + 5, chars.size))
        }

    val indexInRow: Int
        get() = charIndex % 5

    val expectedChar: Char?
        get() = currentChars.getOrNull(charIndex)

    val activeCodes: List<String>
        get() {
            val ch = expectedChar ?: return emptyList()
            val keyStr = ch.toString()
            val codes = KeyboardKeys.getCodeByKey(keyStr)
            return codes.filter { it.isNotEmpty() }
        }

    fun start() {
        isActive = true
        // The clock is set only once until reset, so calling start again does not restart the
        // timing.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis()
        }
    }

    // --- Core logic ---

    fun handleKey(key: String) {
        // While advancing is set, during the 800 ms pause, every key is ignored.
        if (!isActive || showComplete || advancing) return

        // 物理空格 → " "
        var resolvedKey = key
        // Named keys other than "Space" return here and count as neither right nor wrong.
        if (resolvedKey.length > 1) {
            if (resolvedKey == "Space") resolvedKey = " "
            else return
        }

        val expected = expectedChar ?: return

        if (PinyinData.normalizeString(resolvedKey) == PinyinData.normalizeString(expected.toString())) {
            KeySound.playClick()
            correctCount++
            successPulse++
            charIndex++
            reportProgress()

            // The flag is set before the launch so no key slips in while the job waits.
            if (charIndex >= currentChars.size) {
                advancing = true
                advanceJob = scope.launch {
                    delay(800)
                    advanceItem()
                }
            }
        } else {
            KeySound.playError()
            wrongCount++
            errorPulse++
        }
    }

    private fun advanceItem() {
        advancing = false
        if (practiceIndex < practices.size - 1) {
            practiceIndex++
            charIndex = 0
            reportProgress()
        } else {
            // showComplete makes handleKey ignore every key until reset clears it.
            showComplete = true
            onComplete?.invoke()
        }
    }

    fun goPrevItem() {
        // A pending advance from the item just finished is dropped.
        advanceJob?.cancel()
        advancing = false
        // On the first step, going back leaves the drill through onGoBack instead.
        if (practiceIndex > 0) {
            practiceIndex--
            charIndex = 0
            reportProgress()
        } else {
            onGoBack?.invoke()
        }
    }

    /**
     * isActive and both pulse counters are kept as they are.
     */
    fun reset() {
        advanceJob?.cancel()
        practiceIndex = 0
        charIndex = 0
        showComplete = false
        advancing = false
        startTime = 0L
        correctCount = 0
        wrongCount = 0
        reportProgress()
    }

    private fun reportProgress() {
        // Steps of 10 and 20 characters, on the second step with charIndex 5, give (10 + 5) / 30 =
        // 50 percent.
        val totalChars = practices.sumOf { it.text.firstOrNull()?.length ?: 0 }
        // A course with no characters sends no progress and avoids dividing by zero.
        if (totalChars <= 0) return
        val practicedChars = practices.take(practiceIndex).sumOf { it.text.firstOrNull()?.length ?: 0 } + charIndex
        val percent = (practicedChars.toDouble() / totalChars * 100).roundToInt()
        onProgress?.invoke(percent)
    }

    // --- Statistics ---

    val statistics: PracticeStatistics
        get() {
            // Duration is in whole seconds and at least 1. It is 1 before start was ever called.
            val duration = if (startTime > 0) max(1, ((System.currentTimeMillis() - startTime) / 1000).toInt()) else 1
            val totalChars = practices.sumOf { it.text.firstOrNull()?.length ?: 0 }
            // Five characters count as one word, taken over all steps: 100 characters in 120 s
            // gives 100 / 5 * 60 / 120 = 10.
            val speed = if (totalChars >= 5 && duration > 0) {
                (totalChars.toDouble() / 5 * 60 / duration).roundToInt()
            } else 0

            // For example, 29 right and 1 wrong key gives 97. Without any key it is 100.
            val keys = correctCount + wrongCount
            val accuracy = if (keys > 0) (correctCount.toDouble() / keys * 100).roundToInt() else 100
            return PracticeStatistics(speed = speed, accuracy = accuracy, duration = duration)
        }

    val detail: String
        get() = """{"k":{"correct":$correctCount,"wrong":$wrongCount}}"""
}
