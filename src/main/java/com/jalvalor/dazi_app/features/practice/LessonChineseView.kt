/*
 * Renders a Chinese typing lesson as a scrolling list of lines, each with a reference row of
 * characters above an input row showing what was typed, all read from a LessonChineseModel built
 * from the PracticeEngine. Keystrokes reach the model through a hidden text field, and the list
 * reads back the model's current line, cursor position and cell states when it recomposes. The
 * engine's refresh pulse resets the model and scrolls to the top. Its pause flag dims the view,
 * pauses the model's timer and takes focus from the input. A blocking dialog offers only a restart
 * when the model reports an input error, and a toolbar below the list toggles pinyin tips and
 * plays audio.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor

@Composable
fun LessonChineseView(engine: PracticeEngine) {
    val config = LocalConfiguration.current
    // The cell count comes from the screen width minus 40dp of padding, divided by the 23dp cell
    // width and rounded down; for example, 360dp gives (360 - 40) / 23 = 13.9, so 13 cells. The
    // floor of 1 keeps a very narrow screen from producing zero or negative cells.
    val wordsPerRow = remember(config.screenWidthDp) {
        val screenWidth = config.screenWidthDp.toFloat()
        maxOf(1, ((screenWidth - 40) / 23).toInt())
    }

    // A new model is built, and the old one's state is dropped, whenever the lesson or the cell
    // count changes, for example after rotating the screen.
    val model = remember(engine.lesson, wordsPerRow) {
        LessonChineseModel(engine, wordsPerRow)
    }
    // Tears down the previous model when it is replaced or when this view leaves composition.
    DisposableEffect(model) { onDispose { model.teardown() } }

    val listState = rememberLazyListState()
    // Keyed on the model so that a fresh model starts with the current pulse value, which makes
    // the effect's first run a no-op instead of an immediate reset.
    var lastPulse by remember(model) { mutableIntStateOf(engine.refreshPulse) }
    LaunchedEffect(engine.refreshPulse) {
        if (engine.refreshPulse != lastPulse) {
            lastPulse = engine.refreshPulse
            model.reset()
            // Jumps without animation, so the list is already at the top when the reset lines
            // appear.
            listState.scrollToItem(0)
        }
    }
    // Copies the pause flag into the model, which stops or restarts its timer.
    LaunchedEffect(engine.isPaused) { model.setPaused(engine.isPaused) }

    // Scroll to the current line
    LaunchedEffect(model.currentLine) {
        val total = model.lines.size
        // A currentLine outside the list's indices, such as -1 or lines.size, is skipped rather
        // than passed to the scroll call.
        if (model.currentLine in 0 until total) {
            listState.animateScrollToItem(model.currentLine)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (engine.isPaused) 0.7f else 1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (model.hint.isNotEmpty()) {
                PracticeInlineHint(model.hint)
            }

            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                state = listState,
            ) {
                // Lines before the current one are marked correct, and only the active line gets a
                // cursor index. A tap moves to that line with any input saved for it, or an empty
                // string if none is stored. Taps are ignored while paused.
                items(model.lines.size) { index ->
                    LessonChineseLine(
                        cells = model.lines[index],
                        isActive = index == model.currentLine,
                        isCorrect = index < model.currentLine,
                        cursorIndex = if (index == model.currentLine) model.getCursorCharIndex() else null,
                        onClick = {
                            if (!engine.isPaused) model.moveToLine(index, model.inputValues.getOrElse(index) { "" })
                        },
                    )
                }
                // Bottom spacer item
                item { Spacer(modifier = Modifier.padding(bottom = 56.dp)) }
            }

            ChineseToolbar(model)
        }

        // The last line gets a Done key and every other line gets Next. Both keys call
        // handleConfirm.
        val isLastInput = model.currentLine == model.lines.size - 1
        // The hidden field holds focus only while the lesson is started, not paused and showing no
        // feedback. A backspace on an empty field is sent to the model as an empty input.
        // resetSignal is passed through from the model to the field unchanged.
        HiddenTextInput(
            text = model.currentInputValue,
            focused = engine.isStarted && !engine.isPaused && engine.feedback == null,
            keyboardType = KeyboardType.Text,
            imeAction = if (isLastInput) ImeAction.Done else ImeAction.Next,
            modifier = Modifier.align(Alignment.TopStart),
            onChange = { model.handleInput(it) },
            onImeAction = { model.handleConfirm() },
            onEmptyBackspace = { model.handleInput("") },
            resetSignal = model.inputResetSignal,
        )

        // An empty onDismissRequest means back presses and taps outside the dialog do nothing. The
        // only way out hides the dialog and asks the engine to refresh the lesson.
        if (model.showErrorModal) {
            AlertDialog(
                onDismissRequest = { /* blocked — only Restart button can close */ },
                confirmButton = {
                    TextButton(onClick = {
                        model.showErrorModal = false
                        engine.refreshLesson()
                    }) { Text("重新开始") }
                },
                title = { Text("录入错误", fontWeight = FontWeight.Bold) },
                text = { Text("请注意引号直接拼音，拼音只要第一个有对钩即可") },
            )
        }
    }
}

/**
 * A card-styled bar with the pinyin-tip toggle and its readout on the left, and the two audio
 * buttons on the right.
 */
@Composable
private fun ChineseToolbar(model: LessonChineseModel) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .padding(top = 20.dp, bottom = 8.dp)
            .background(Color.White.copy(alpha = 0.88f), RoundedCornerShape(12.dp))
            .border(1.dp, PUI.border, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SquareCheckbox(
                checked = model.pinyinTips,
                text = "拼音提示",
                onCheckedChange = { model.togglePinyinTips() },
            )

            // The readout appears only while tips are on. Its 40dp minimum width keeps the box
            // from shrinking to nothing when the pinyin text is short or empty.
            if (model.pinyinTips) {
                Box(
                    modifier = Modifier
                        .widthIn(min = 40.dp)
                        .background(Color.White, RoundedCornerShape(6.dp))
                        .border(1.dp, Color.Black.copy(alpha = 0.06f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = model.getCurrentPinyinDisplay(),
                        color = DZ.text02,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }

        // Takes up the spare width so the audio buttons sit at the right edge.
        Spacer(modifier = Modifier.weight(1f))

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PracticeSmallButton(
                label = "读音",
                kind = PracticeSmallButtonKind.READ,
                onClick = { model.playPronunciation() },
            )
            PracticeSmallButton(
                label = "拼读",
                kind = PracticeSmallButtonKind.SPELL,
                onClick = { model.playSpelling() },
            )
        }
    }
}

// ─── Line view ────────────────────────────────────────────────────────────
@Composable
fun LessonChineseLine(
    cells: List<ChineseCell>,
    isActive: Boolean,
    isCorrect: Boolean,
    cursorIndex: Int?,
    onClick: () -> Unit,
) {
    // This must match the 23 used as the divisor for the cell count in LessonChineseView.
    // Otherwise the computed cell count will not match how many cells actually fit across the
    // line.
    val cellWidth = 23.dp
    val cellHeight = 24.dp

    // The active line gets a blue gradient that fades from 12% to 6% opacity. Completed lines get
    // a flat faint green, and all other lines a flat half-transparent white.
    val bgBrush = when {
        isActive -> Brush.horizontalGradient(
            listOf(
                hexColor("#3B82F6").copy(alpha = 0.12f),
                hexColor("#3B82F6").copy(alpha = 0.06f),
            )
        )
        isCorrect -> Brush.horizontalGradient(
            listOf(
                PUI.correctGreen.copy(alpha = 0.05f),
                PUI.correctGreen.copy(alpha = 0.05f),
            )
        )
        else -> Brush.horizontalGradient(
            listOf(Color.White.copy(alpha = 0.5f), Color.White.copy(alpha = 0.5f))
        )
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .graphicsLayer {
                // The active line is fully opaque and nudged 2dp to the right. Completed lines are
                // drawn at 65% opacity and upcoming lines at 45%.
                this.alpha = if (isActive) 1f else if (isCorrect) 0.65f else 0.45f
                translationX = if (isActive) 2.dp.toPx() else 0f
            }
            .clip(RoundedCornerShape(8.dp))
            .background(bgBrush, RoundedCornerShape(8.dp))
            .scalePressClickable(1f, onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Reference row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(cellHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each reference character sits in a fixed 23dp box. A space is drawn as a
            // non-breaking space rather than a plain space.
            cells.forEach { cell ->
                Box(
                    modifier = Modifier.width(cellWidth).height(cellHeight),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (cell.char == ' ') "\u00A0" else cell.char.toString(),
                        color = DZ.text02,
                        fontSize = 16.sp,
                        fontFamily = monoFont,
                        maxLines = 1,
                    )
                }
            }
        }

        // Input row
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(cellHeight)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.02f)
                        )
                    ),
                    RoundedCornerShape(2.dp),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Cell i in this row lines up under reference character i, because both rows use
                // the same fixed cell width.
                cells.forEachIndexed { i, cell ->
                    ChineseInputCell(
                        cell = cell,
                        width = cellWidth,
                        isCursor = cursorIndex == i,
                    )
                }
                // An extra trailing slot holds the cursor when cursorIndex equals cells.size,
                // meaning every character on the line has been typed.
                Box(
                    modifier = Modifier.width(cellWidth).height(cellHeight),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    if (cursorIndex == cells.size) ChineseCursorBar()
                }
            }

            // Input baseline
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(1.5.dp)
                    .background(Color.Black.copy(alpha = 0.06f)),
            )
        }
    }
}

/**
 * Draws one typed character colored by its status, an underline for positions where the reference
 * is a space, and the cursor when this cell holds it. A null input leaves the text empty.
 */
@Composable
private fun ChineseInputCell(cell: ChineseCell, width: Dp, isCursor: Boolean) {
    Box(
        modifier = Modifier.width(width).height(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (cell.input != null) {
            Text(
                text = if (cell.input != ' ') cell.input.toString() else "\u00A0",
                color = when (cell.status) {
                    ChineseCellState.CORRECT -> PUI.correctGreen
                    ChineseCellState.WRONG -> PUI.pink
                    ChineseCellState.NONE -> hexColor("#333333")
                },
                fontSize = 16.sp,
                fontFamily = monoFont,
                maxLines = 1,
            )
        }

        // Blank underscore indicator
        if (cell.char == ' ') {
            // The underline shows where a space is expected. It is 75% of the cell width and turns
            // green or pink once the cell is judged.
            val underlineColor = when (cell.status) {
                ChineseCellState.CORRECT -> PUI.correctGreen
                ChineseCellState.WRONG -> PUI.pink
                ChineseCellState.NONE -> hexColor("#E5E5E5").copy(alpha = 0.6f)
            }
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 4.dp)
                    .width(width * 0.75f)
                    .height(2.5.dp)
                    .background(underlineColor, RoundedCornerShape(2.dp)),
            )
        }

        // The cursor bar sits on the cell's left edge, over any typed text, marking the position
        // before this character.
        if (isCursor) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                ChineseCursorBar()
            }
        }
    }
}

/**
 * A 2.5dp wide, 20dp tall blinking bar with a blue vertical gradient. Both the per-cell cursor and
 * the end-of-line slot use it.
 */
@Composable
private fun ChineseCursorBar() {
    Box(
        modifier = Modifier
            .width(2.5.dp)
            .height(20.dp)
            .blinking()
            .background(
                Brush.verticalGradient(
                    listOf(hexColor("#3B82F6"), hexColor("#2563EB"))
                ),
                RoundedCornerShape(1.dp),
            ),
    )
}
