/*
 * Draws one typing-test screen. It has a toolbar with refresh and pause buttons and readouts for
 * speed, accuracy and time, an optional inline hint, a scrolling grid of character boxes, and an
 * on-screen keyboard that highlights model.activeCodes. Everything is read from the shared
 * TestStageModel. The error dialog and the feedback overlay also write back to it: they clear
 * showErrorModal, toggle isSubmitting, and call reset, start and onRefresh. TestCard cuts the
 * characters into rows sized to the available width and keeps the row holding currentIndex in
 * view. TestCharBox colors each character by its BoxState.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor

import kotlinx.coroutines.launch

@Composable
fun TestStageView(
    model: TestStageModel,
    paused: Boolean,
    totalPoints: Int = 0,
    /** 反馈文案（可为空）。 */
    feedbackMessage: String? = null,
    /** 完成提交回调：执行期间 isSubmitting 为 true。 */
    onSubmitContinue: (suspend () -> Unit)? = null,
) {
    // This scope is tied to this composition, so a submit started from onContinue is cancelled if
    // the view leaves the screen; the finally block still clears isSubmitting in that case.
    val scope = rememberCoroutineScope()

    // The outer Box lets the feedback overlay stack on top of the whole column instead of being
    // laid out below it.
    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize()) {
        //控制器与仪表盘
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左侧按钮组：刷新 + 暂停/继续（刷新在左）
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                PracticeIconButton("p-refresh.svg") { model.onRefresh?.invoke() }
                PracticeIconButton(
                    if (paused) "p-continue.svg" else "p-pause.svg"
                ) { model.onTogglePause?.invoke() }
            }

            // The weighted spacer takes the free width, pushing the statistics group to the right
            // edge.
            Spacer(Modifier.weight(1f))

            // 右侧统计指标
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                PracticeStatItem("p-speed.svg", "速度", "${model.speedDisplay}字/分")
                PracticeStatItem("p-accuracy.svg", "正确率", "${model.statistics.accuracy}%")
                PracticeStatItem("p-time.svg", "用时", "${model.statistics.duration}秒")
            }
        }

        // 内联提示（有提示时显示）
        if (model.hint.isNotEmpty()) {
            PracticeInlineHint(model.hint)
        }

        TestCard(model = model)

        Spacer(Modifier.height(8.dp))
        KeyboardView(
            active = model.activeCodes,
            selectHand = HandSelect.BOTH
        )
        // The trailing weighted spacer soaks up leftover height so the card and keyboard stay near
        // the top.
        Spacer(Modifier.weight(1f))
    }

    // 错误弹窗
    if (model.showErrorModal) {
        // The empty onDismissRequest means tapping outside or pressing back does not close the
        // dialog. Only the button clears the flag, and it also triggers a refresh.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { model.showErrorModal = false; model.onRefresh?.invoke() }) {
                    Text("我知道了")
                }
            },
            title = { Text("提示", fontWeight = FontWeight.Bold) },
            text = { Text("你输入的内容重复率超过20%，建议检查输入方法或调整输入习惯") }
        )
    }

    if (model.showFeedback) {
        // The high zIndex draws the feedback view above the column, which is an earlier sibling in
        // the same Box.
        Box(Modifier.fillMaxSize().zIndex(1000f)) {
            // The reward is passed as a fixed 15 points. In onContinue, isSubmitting is set before
            // the callback and reset in finally even if the callback throws. With no callback it
            // flips true and back to false at once.
            TestFeedbackView(
                title = feedbackMessage,
                statistics = model.statistics,
                config = model.config,
                points = 15,
                totalPoints = totalPoints,
                submitting = model.isSubmitting,
                onRetry = { model.reset(); model.start() },
                onContinue = { scope.launch { model.isSubmitting = true; try { onSubmitContinue?.invoke() } finally { model.isSubmitting = false } } },
                onBack = { model.reset() },
            )
        }
    }
    } // Box
}

@Composable
private fun TestCard(model: TestStageModel) {
    // 外层固定样式：白底
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(Color.White)
            .heightIn(min = 200.dp, max = 300.dp)
            .padding(horizontal = 8.dp, vertical = 12.dp)
    ) {
        // BoxWithConstraints exposes maxWidth after the outer padding, so the row length follows
        // the real card width.
        BoxWithConstraints {
            // 可用宽度(dp)
            val availableWidth = maxWidth.value - 16 - 8
            // 计算每行可放置的字符数量（每字符宽度 21dp，字符间隔 6dp）
            val charBoxWidth = 21f
            val characterSpacing = 6f
            val minCharactersPerLine = 5
            // This works because n boxes need only n-1 gaps, so one spacing is added before
            // dividing. For example, maxWidth 360 gives 336 usable, and (336+6)/27 = 12.67,
            // truncated to 12 characters per line.
            val fittingCount = ((availableWidth + characterSpacing) / (charBoxWidth + characterSpacing)).toInt()
            // Very narrow widths still get 5 per line, so rows may then be wider than the card.
            val charactersPerLine = maxOf(minCharactersPerLine, fittingCount)

            // 将文本分行
            val rows = model.chars.indices.chunked(charactersPerLine)

            // 自动滚动到当前字符所在行
            val listState = rememberLazyListState()
            LaunchedEffect(model.currentIndex, charactersPerLine) {
                val currentLine = model.currentIndex / charactersPerLine.coerceAtLeast(1)
                if (currentLine in rows.indices) {
                    listState.animateScrollToItem(currentLine)
                }
            }

            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(characterSpacing.dp)
            ) {
                // Rows hold indices, not characters, so the same index reads both chars and
                // states; states must be at least as long as chars.
                items(rows.size) { rowIndex ->
                    Row(
                        modifier = Modifier
                            .padding(vertical = 6.dp)
                            .padding(start = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(characterSpacing.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                    // The cursor position overrides the stored state, so the current box always
                    // shows CURRENT whatever states holds for it.
                    rows[rowIndex].forEach { index ->
                    // 根据当前索引重写状态：当前=CURRENT（蓝色）
                    val displayState = if (index == model.currentIndex) BoxState.CURRENT else model.states[index]
                    TestCharBox(
                        char = model.chars[index],
                        state = displayState
                    )
                    }
                    }
                }
            }
        }
    }
}

@Composable
fun TestCharBox(char: Char, state: BoxState) {
    // BACK marks a character that was typed again after a correction, shown in yellow.
    val bg = when (state) {
        BoxState.PENDING -> Color.Black.copy(alpha = 0.02f)
        BoxState.CURRENT -> PUI.blueActive
        BoxState.CORRECT -> PUI.green3
        BoxState.ERROR -> PUI.pink
        BoxState.BACK -> hexColor("#FFE974") // 黄色补打
    }
    // A space is shown as a non-breaking space so the box gets a blank glyph rather than an
    // ordinary space.
    val text = if (char == ' ') "\u00A0" else char.toString()
    val textColor = when (state) {
        BoxState.PENDING -> DZ.text02
        BoxState.CURRENT -> DZ.text02
        BoxState.CORRECT -> Color.White
        BoxState.ERROR -> Color.White
        BoxState.BACK -> DZ.text02
    }

    // The width must match charBoxWidth in TestCard, or the computed characters per line will no
    // longer fit the row.
    val boxW = 21.dp
    val boxH = 50.dp
    Box(
        modifier = Modifier
            .size(width = boxW, height = boxH)
            .background(bg, RoundedCornerShape(4.dp))
            .then(if (state == BoxState.CURRENT) Modifier.border(2.dp, PUI.blueBorder, RoundedCornerShape(4.dp)) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // The 35sp text sits in a 50dp box, and lineHeight is set to 50sp to match that height.
        Text(
            text = text,
            color = textColor,
            fontSize = 35.sp,
            fontFamily = monoFont,
            // 足够的行高避免被裁切（>= 字号）
            lineHeight = 50.sp
        )
    }
}
