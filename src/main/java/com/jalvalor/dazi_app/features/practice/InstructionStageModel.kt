/*
 * Steps through a course's instruction list, exposing the current instruction's key codes and
 * moving on when the user presses a matching key. index and isActive are Compose state, so UI that
 * reads them recomposes when they change. Keys are ignored until isActive is set. Each match plays
 * a click, fires onInstructionComplete and advances, and stepping past the last instruction fires
 * onStartPractice. Callbacks left null are skipped.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jalvalor.dazi_app.core.service.CourseService
import com.jalvalor.dazi_app.core.ui.KeySound
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Guides users through instructions by highlighting keys step-by-step.
 */
class InstructionStageModel(val instructions: List<CourseService.Instruction>) {

    var index by mutableIntStateOf(0)
        private set
    var isActive by mutableStateOf(false)

    var onInstructionComplete: ((CourseService.Instruction) -> Unit)? = null
    var onStartPractice: (() -> Unit)? = null
    var onProgress: ((Int) -> Unit)? = null

    private var enterTime = System.currentTimeMillis()

    val current: CourseService.Instruction? get() = instructions.getOrNull(index)

    /**
     * Each highlight may map to several codes. The linked set drops empty and repeated codes and
     * keeps them in first-seen order.
     */
    val activeCodes: List<String> get() = current?.let { instruction ->
        val set = linkedSetOf<String>()
        instruction.highlights.forEach { KeyboardKeys.getCodeByKey(it).forEach { c -> if (c.isNotEmpty()) set.add(c) } }
        set.toList()
    } ?: emptyList()

    fun handleKey(rawKey: String) {
        if (!isActive) return
        val instruction = current ?: return
        // Named keys map to their characters; other multi-character key names are ignored.
        val key = if (rawKey.length > 1) {
            when (rawKey) {
                "Space" -> " "
                "Tab" -> "\t"
                "Enter" -> "\n"
                "Backspace" -> rawKey
                else -> return
            }
        } else rawKey
        val normalizedKey = PinyinData.normalizeString(key)

        // Both sides go through PinyinData.normalizeString. A single-character highlight needs an
        // exact match, while a longer one accepts any key its normalized text contains, so "ab"
        // accepts "a" or "b". Blank highlights stand for the space key.
        val matched = instruction.highlights.any { target ->
            val normalized = if (target == " " || target.isEmpty()) " " else PinyinData.normalizeString(target)
            if (normalized.length == 1) normalized == normalizedKey else normalized.contains(normalizedKey)
        }
        if (matched) {
            KeySound.playClick()
            onInstructionComplete?.invoke(instruction)
            advance()
        } else KeySound.playError()
    }

    fun advance() {
        // For example, with four instructions, moving from 0 to 1 reports 25, and reaching the
        // last index 3 reports 75. 100 is sent only on the final step, where index stays where it
        // is.
        if (index < instructions.size - 1) { index += 1; reportProgress() }
        else { onProgress?.invoke(100); onStartPractice?.invoke() }
    }

    fun goPrev() { if (index > 0) { index -= 1; reportProgress() } }
    /**
     * On an empty list, index becomes 0 and reportProgress sends nothing.
     */
    fun goToLast() { index = max(0, instructions.size - 1); reportProgress() }
    /**
     * Only reset restarts the timer that statistics reads. The other navigation methods leave it
     * running from its previous start.
     */
    fun reset() { index = 0; enterTime = System.currentTimeMillis(); reportProgress() }

    private fun reportProgress() {
        if (instructions.isEmpty()) return
        onProgress?.invoke(((index.toDouble() / instructions.size) * 100).roundToInt())
    }

    val statistics: PracticeStatistics get() {
        // Whole seconds, rounded down and reported as at least 1. Accuracy is fixed at 100 and the
        // speed at 0.
        val total = ((System.currentTimeMillis() - enterTime) / 1000).toInt()
        return PracticeStatistics(speed = 0, accuracy = 100, duration = max(1, total))
    }
}
