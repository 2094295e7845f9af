/*
 * Renders a wide-layout pinyin typing drill: a header with refresh and pause buttons and live
 * speed, accuracy and time figures, an optional hint, a scrolling card of code boxes, an on-screen
 * keyboard, and error and results overlays. A PinyinPCModel remembered per test step holds the
 * mutable state. Keys flow from KeyConsumer into handleKey, and each code box reads currentIndex
 * and states from the model to choose its colours. The card splits the model's blocks into rows
 * for the measured width and scrolls to the row that holds currentIndex. The model is started once
 * it is created and torn down when it is replaced or leaves composition; Retry resets it and then
 * starts it again.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.service.CourseService
import kotlinx.coroutines.launch

// ════════════════════════════════════════════════════════════
// LessonPinyinPCView — 拼音练习 (PC 布局)
//
// 卡片高度 200-300, 自动滚动定位当前音节所在的行.
// ════════════════════════════════════════════════════════════

@Composable
fun LessonPinyinPCView(
    test: CourseService.TestStep,
    isPaused: Boolean = false,
    totalPoints: Int = 0,
    onRefresh: () -> Unit = {},
    onTogglePause: () -> Unit = {},
    onProgress: (Int) -> Unit = {},
    onComplete: suspend (PracticeStatistics) -> Unit = {},
    onNext: suspend () -> Unit = {},
) {
    // Keyed on test, so a new test step builds a fresh model, and the two effects keyed on model
    // below tear the old one down and start the new one.
    val model = remember(test) { PinyinPCModel(test) }
    val scope = rememberCoroutineScope()

    // SideEffect 在每次重组后同步运行, 保证回调始终指向最新一次组合的 lambda.
    SideEffect {
        model.onRefresh = onRefresh
        model.onTogglePause = onTogglePause
        model.onProgress = onProgress
        model.onComplete = { stats -> onComplete(stats) }
    }

    // onDispose runs when the model is replaced or the screen leaves composition, so each model is
    // started once by LaunchedEffect and torn down once here.
    DisposableEffect(model) { onDispose { model.teardown() } }
    LaunchedEffect(model) { model.start() }

    // 进入练习后的第一个 Enter 不计入输入
    val firstKey = remember(model) { arrayOf(true) }
    // Input is switched off while paused or while the results overlay is showing. firstKey is a
    // one-slot array so the callback can flip it without causing recomposition, and it is
    // remembered per model, so each new test again ignores its first Enter. Only the very first
    // key is checked: any other first key clears the flag and is still passed to handleKey.
    KeyConsumer(
        enabled = !isPaused && !model.showFeedback,
        onKey = { k ->
            if (firstKey[0]) {
                firstKey[0] = false
                if (k == "Enter") return@KeyConsumer
            }
            model.handleKey(k)
        },
    )

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            // 顶部 Header
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The buttons call the model's copies of the callbacks, which SideEffect
                    // refreshes after every composition, so they reach the latest lambdas from the
                    // caller.
                    PracticeIconButton("p-refresh.svg") { model.onRefresh?.invoke() }
                    PracticeIconButton(if (isPaused) "p-continue.svg" else "p-pause.svg") {
                        model.onTogglePause?.invoke()
                    }
                }
                Spacer(Modifier.weight(1f))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // These values are read from the model on every recomposition, so the header
                    // updates as the model's statistics change.
                    PracticeStatItem("p-speed.svg", "速度", "${model.speedDisplay}字/分")
                    PracticeStatItem("p-accuracy.svg", "正确率", "${model.statistics.accuracy}%")
                    PracticeStatItem("p-time.svg", "用时", "${model.statistics.duration}秒")
                }
            }

            if (model.hint.isNotEmpty()) {
                PracticeInlineHint(model.hint)
            }

            // ── 拼音卡片 ──
            PinyinCard(model)

            Spacer(Modifier.height(8.dp))

            // ── 键盘 ──
            KeyboardView(
                active = model.activeCodes,
                selectHand = HandSelect.BOTH,
            )

            Spacer(Modifier.weight(1f))
        }

        // ── 错误弹窗 ──
        if (model.showErrorModal) {
            // onDismissRequest does nothing, so back or an outside tap cannot close the dialog.
            // The only way out is the button, which hides the dialog and then fires the refresh
            // callback.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(onClick = {
                        model.showErrorModal = false
                        model.onRefresh?.invoke()
                    }) { Text("再试一次") }
                },
                title = { Text("输入错误") },
                text = { Text("这个音节的代码不对，请再试一次") },
            )
        }

        // ── 成绩弹窗 ──
        if (model.showFeedback) {
            // zIndex 1000 draws the results overlay above the column and keyboard. Retry resets
            // and restarts the model, Back only resets it, and Continue launches the suspend
            // onNext in the composition's scope.
            Box(Modifier.fillMaxSize().zIndex(1000f), contentAlignment = Alignment.TopStart) {
                TestFeedbackView(
                    statistics = model.statistics,
                    config = model.config,
                    points = 15,
                    totalPoints = totalPoints,
                    submitting = model.isSubmitting,
                    onRetry = {
                        model.reset()
                        model.start()
                    },
                    onContinue = { scope.launch { onNext() } },
                    onBack = { model.reset() },
                )
            }
        }
    }
}

// ── 拼音卡片 (LazyColumn, 滚动定位到当前行) ──
@Composable
private fun PinyinCard(model: PinyinPCModel) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(Color.White)
            .heightIn(min = 200.dp, max = 300.dp)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        BoxWithConstraints {
            // Takes 16 and 28 off the measured width with a floor of 220. For example, 600 gives
            // 556 and 250 gives 220. The rows themselves are computed from the raw maxWidth.
            val contentW = maxOf(220f, maxWidth.value - 16f - 28f)
            val lines = model.blockRows(maxWidth.value)
            val listState = rememberLazyListState()
            val targetRow = rowIndexOf(model.currentIndex, lines)

            // Restarts whenever the current index or the row count changes, and animates the list
            // so the row holding the current cell comes into view. It is skipped when there are no
            // rows.
            LaunchedEffect(model.currentIndex, lines.size) {
                if (lines.isNotEmpty()) listState.animateScrollToItem(targetRow)
            }

            // 行数少于可视高度时从顶开始填充.
            LazyColumn(
                modifier = Modifier.padding(vertical = 4.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(lines.size) { rowIdx -> PinyinRowItem(rowIdx, lines, contentW, model) }
            }
        }
    }
}

/** 给定全局下标, 算它属于 lines 里的第几行 (LazyColumn items index); 找不到时返回最后一行. */
private fun rowIndexOf(globalIndex: Int, lines: List<PCBlockRow>): Int {
    // Scans every block in order. A block covers global indexes from startIndex up to but not
    // including startIndex + cells.size, so a block at 5 with 3 cells matches 5, 6 and 7. A block
    // with no cells only skips itself, not the rest of its row. If nothing matches, the last row
    // is returned, or 0 when there are no rows.
    lines.forEachIndexed { lineIdx, line ->
        line.blocks.forEachIndexed { _, block ->
            if (block.cells.isEmpty()) return@forEachIndexed
            if (globalIndex in block.startIndex until (block.startIndex + block.cells.size)) {
                return lineIdx
            }
        }
    }
    return maxOf(0, lines.size - 1)
}

/** 单个块渲染. */
@Composable
internal fun PCBlockView(model: PinyinPCModel, block: PCBlock) {
    // Each kind draws its boxes above a label, and all boxes are 26 dp tall. Box width depends on
    // kind: SINGLE uses 26, each REGULAR cell uses 12 with 4 dp gaps, ENTER_KEY uses 20 and TAB
    // uses 80.
    when (block.kind) {
        PCBlockKind.LINE_BREAK -> {
            // 视觉为空, 仅占位
        }
        PCBlockKind.SINGLE -> {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Only cell 0 is drawn, in one box wider than a regular cell.
                PCCodeBox(model, block, i = 0, w = 26.dp) { color ->
                    Text(
                        block.cells[0].display,
                        color = color,
                        fontSize = 20.sp,
                        fontFamily = monoFont,
                        lineHeight = 26.sp,
                    )
                }
                PCBottomLabel(block.hanzi)
            }
        }
        PCBlockKind.REGULAR -> {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each cell passes its own offset i, so its global index is startIndex + i and
                    // its colour follows that cell's state.
                    block.cells.indices.forEach { i ->
                        PCCodeBox(model, block, i, w = 12.dp) { color ->
                            Text(
                                block.cells[i].display,
                                color = color,
                                fontSize = 20.sp,
                                fontFamily = monoFont,
                                lineHeight = 26.sp,
                            )
                        }
                    }
                }
                PCBottomLabel(block.hanzi)
            }
        }
        PCBlockKind.ENTER_KEY -> {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                PCCodeBox(model, block, i = 0, w = 20.dp) {
                    Image(imageAsset("p-enter.svg"), contentDescription = "↵", modifier = Modifier.size(20.dp))
                }
                // The empty label becomes a non-breaking space in PCBottomLabel, so Enter and Tab
                // blocks keep the same height as blocks with hanzi beneath them.
                PCBottomLabel("")
            }
        }
        PCBlockKind.TAB -> {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                PCCodeBox(model, block, i = 0, w = 80.dp) {
                    Image(imageAsset("p-tab.svg"), contentDescription = "Tab", modifier = Modifier.size(20.dp))
                }
                PCBottomLabel("")
            }
        }
    }
}

/** 字块下方的汉字 label (空文本用不换行空格占位, 保持对齐). */
@Composable
private fun PCBottomLabel(text: String) {
    // A blank or single-space label is replaced by a non-breaking space so the Text still takes up
    // a line's height.
    val display = if (text.isEmpty() || text == " ") "\u00A0" else text
    Text(display, color = DZ.text02, fontSize = 20.sp, fontWeight = FontWeight.Medium)
}

/** 单个代码格 — 背景色 + 文字颜色都随状态变. */
@Composable
private fun PCCodeBox(
    model: PinyinPCModel, block: PCBlock, i: Int, w: Dp, content: @Composable (Color) -> Unit,
) {
    // Maps the cell into the model's flat states list. For example, startIndex 4 with i = 1 gives
    // 5.
    val globalIdx = block.startIndex + i
    val state =
        when {
            // The current index always wins over any stored state. An index outside states counts
            // as pending.
            globalIdx == model.currentIndex -> BoxState.CURRENT
            globalIdx in model.states.indices -> model.states[globalIdx]
            else -> BoxState.PENDING
        }
    val bg: Color =
        when (state) {
            BoxState.CORRECT -> PUI.green3
            BoxState.ERROR -> PUI.pink
            BoxState.BACK -> hexColor("#FFE974")
            BoxState.CURRENT -> PUI.blueActive
            BoxState.PENDING -> Color.Black.copy(alpha = 0.02f)
        }
    // 颜色约定: ERROR/CORRECT 用白字; 其它 (PENDING/CURRENT/BACK) 用 Text02
    val fg: Color =
        when (state) {
            BoxState.CORRECT, BoxState.ERROR -> Color.White
            else -> DZ.text02
        }
    // Only the current box gets the 2 dp border; all other boxes chain in an empty Modifier so the
    // modifier chain stays the same shape.
    val current = state == BoxState.CURRENT
    Box(
        Modifier
            .size(w, 26.dp)
            .background(bg, RoundedCornerShape(4.dp))
            .then(
                if (current) {
                    Modifier.border(2.dp, PUI.blueBorder, RoundedCornerShape(4.dp))
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        content(fg)
    }
}
