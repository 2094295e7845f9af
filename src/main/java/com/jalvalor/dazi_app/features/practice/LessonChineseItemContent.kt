package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** LazyItemScope 行 item content：点击某行时把光标移到该行。 */
internal class LessonChineseItemContent(
    private val model: LessonChineseModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every line above the current one counts as done, and only the current line gets a
        // cursor. A tap passes that line's stored input, or "" if none exists.
        LessonChineseLine(
            cells = model.lines[index],
            isActive = index == model.currentLine,
            isCorrect = index < model.currentLine,
            cursorIndex = if (index == model.currentLine) model.getCursorCharIndex() else null,
        ) { model.moveToLine(index, model.inputValues.getOrElse(index) { "" }) }
    }
}
