package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** LazyItemScope 行 item content：点击某行时把光标移到该行。 */
internal class LessonChineseItemContent(
    private val model: LessonChineseModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every line above the current one is flagged as an error, and only the current line gets
        // a cursor. A tap passes that line's stored input, or "" if none exists.
        LessonChineseLine(
            cells = model.lines[index],
            isCurrent = index == model.currentLine,
            isError = index < model.currentLine,
            cursorCharIndex = if (index == model.currentLine) model.cursorCharIndex else null,
        ) { model.moveToLine(index, model.inputValues.getOrElse(index) { "" }) }
    }
}
