/*
 * Renders a pinyin typing lesson as a five-column grid of blocks, each with colour-coded pinyin
 * letters over its hanzi, plus a toolbar and a hidden text field that captures keystrokes.
 * PracticeEngine supplies the lesson and its start, pause, feedback and refresh state. A
 * LessonPinyinModel is built once per lesson and holds the blocks, current index, input value,
 * hint and error-dialog flag. Keystrokes go from the hidden field to model.handleInput, and the
 * model's currentIndex decides which block is highlighted and where the grid scrolls. Side effects
 * push pause and refresh changes into the model and call teardown when the model is replaced or
 * leaves the composition.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvalor.dazi_app.core.design.DZ

import kotlinx.serialization.json.Json

/**
 * Shared Json configuration that ignores unknown keys and accepts lenient syntax, so extra or
 * loosely formatted fields do not cause decoding to fail.
 */
internal val lessonPinyinJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

@Composable
fun LessonPinyinView(engine: PracticeEngine) {
    val lesson = engine.lesson
    // Keyed on lesson, so a new lesson gets a fresh model and the DisposableEffect below tears
    // down the old one.
    val model = remember(lesson) { LessonPinyinModel(engine) }

    val gridState = rememberLazyGridState()

    // model 被替换或离开组合时调用 teardown()。
    DisposableEffect(model) {
        onDispose { model.teardown() }
    }

    // refreshPulse 变化时重置 model 并滚回顶部；lastPulse 避免同一个 pulse 重复触发。
    val lastPulse = remember(model) { mutableIntStateOf(engine.refreshPulse) }
    LaunchedEffect(engine.refreshPulse) {
        val pulse = engine.refreshPulse
        if (pulse != lastPulse.intValue) {
            lastPulse.intValue = pulse
            model.reset()
            gridState.scrollToItem(0)
        }
    }

    // 把 isPaused 同步给 model。
    LaunchedEffect(engine.isPaused) {
        model.setPaused(engine.isPaused)
    }

    // Reruns whenever the current block or the auto-scroll setting changes, and does nothing while
    // auto-scroll is off.
    LaunchedEffect(model.currentIndex, model.enableAutoScroll) {
        if (!model.enableAutoScroll) return@LaunchedEffect
        val index = model.currentIndex
        // An index outside 0 until blocks.size, such as -1, is ignored instead of being passed to
        // scrollToItem.
        if (index in model.blocks.indices) {
            // 直接跳到当前块。
            gridState.scrollToItem(index)
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Dimmed to 70% opacity while the engine is paused, and drawn at full opacity otherwise.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (engine.isPaused) 0.7f else 1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The hint row takes space only when the model has hint text.
            if (model.hint.isNotEmpty()) {
                PracticeInlineHint(model.hint)
            }

            // weight(1f) gives the grid all the height left over, which keeps the toolbar pinned
            // below it.
            LazyVerticalGrid(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                columns = GridCells.Fixed(5),
                state = gridState,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are addressed by position, so a block's index is both its grid slot and
                // the value compared with currentIndex.
                items(model.blocks.size) { index ->
                    val block = model.blocks[index]
                    PinyinBlockItem(
                        block = block,
                        active = index == model.currentIndex,
                        onClick = { model.focusBlock(index) }
                    )
                }
            }

            PinyinToolbar(model = model)
        }

        // 隐藏输入框，接收拼音的键盘输入。
        HiddenTextInput(
            text = model.currentInputValue,
            focused = engine.isStarted && !engine.isPaused && engine.feedback == null,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Default,
            modifier = Modifier.align(Alignment.TopStart),
            onChange = { model.handleInput(it) },
            onEmptyBackspace = { model.handleInput("") },
            resetSignal = model.inputResetSignal
        )

        // The dialog can be closed only with its confirm button, which clears the flag before
        // asking the engine to refresh the lesson.
        if (model.showErrorModal) {
            AlertDialog(
                onDismissRequest = {
                    // 错误弹窗不可用点外部关闭，只能点"确认"。
                },
                confirmButton = {
                    TextButton(onClick = {
                        model.showErrorModal = false
                        engine.refreshLesson()
                    }) {
                        Text("确认")
                    }
                },
                title = { Text("提示") },
                text = { Text("连续输入错误次数过多，请重新开始。") }
            )
        }
    }
}

@Composable
private fun PinyinBlockItem(
    block: PinyinBlock,
    active: Boolean,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    // The same rounded shape is used for clip, background and border, so the active fill and its
    // 2dp blue border line up. Inactive blocks get a transparent border of the same width, so
    // highlighting a block does not change its size.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                color = if (active) PUI.blueActive else Color.White,
                shape = shape
            )
            .border(
                width = 2.dp,
                color = if (active) PUI.blueBorder else Color.Transparent,
                shape = shape
            )
            .scalePressClickable(1f, onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // pinyin 为空时退回到用 target 渲染。
        val pinyinChars = block.pinyin.ifEmpty { block.target }.toList()
        Row(verticalAlignment = Alignment.Bottom) {
            pinyinChars.forEachIndexed { index, ch ->
                Column(
                    modifier = Modifier.width(IntrinsicSize.Max),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = ch.toString(),
                        color = letterColor(block, index),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = monoFont,
                        maxLines = 1
                    )
                    // 光标位于 value.length 处时画焦点下划线。
                    val showCursor = active && index == block.value.length && !block.isComplete
                    if (showCursor) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(2.5.dp)
                                .blinking()
                                .background(PUI.focus, RoundedCornerShape(4.dp))
                        )
                    } else {
                        // A spacer of the same height takes the cursor's place, so letters do not
                        // shift when the cursor moves.
                        Spacer(modifier = Modifier.height(2.5.dp))
                    }
                }
            }
        }
        // The hanzi turns green only once the block is complete, and stays dimmed until then.
        Text(
            text = block.hanzi,
            color = if (block.isComplete) PUI.green3 else DZ.text02.copy(alpha = 0.6f),
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

// 字母颜色：
// - 无状态 / PENDING：text02 60%
// - CORRECT：green3
// - WRONG：pink
private fun letterColor(block: PinyinBlock, index: Int): Color {
    // getOrNull means a letter beyond the end of letterStates, for example when states are shorter
    // than the pinyin, falls back to the pending colour instead of throwing.
    val state = block.letterStates.getOrNull(index)
        ?: return DZ.text02.copy(alpha = 0.6f)
    return when (state) {
        PinyinLetterState.CORRECT -> PUI.green3
        PinyinLetterState.WRONG -> PUI.pink
        PinyinLetterState.PENDING -> DZ.text02.copy(alpha = 0.6f)
    }
}

@Composable
private fun PinyinToolbar(model: LessonPinyinModel) {
    val shape = RoundedCornerShape(12.dp)
    // The outer padding comes before the background and gives the bar a margin. The padding after
    // the border spaces the content inside the bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 20.dp, bottom = 8.dp)
            .background(Color.White.copy(alpha = 0.88f), shape)
            .border(1.dp, PUI.border, shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SquareCheckbox(
            checked = model.autoPronunciation,
            text = "自动读音",
            onCheckedChange = { model.toggleAutoPronunciation() }
        )
        // The weighted spacer pushes the two buttons to the right edge, with the checkbox on the
        // left.
        Spacer(modifier = Modifier.weight(1f))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            PracticeSmallButton(label = "读音", kind = PracticeSmallButtonKind.READ, onClick = { model.playPronunciation() })
            PracticeSmallButton(label = "拼读", kind = PracticeSmallButtonKind.SPELL, onClick = { model.playSpelling() })
        }
    }
}
