/*
 * Renders an English typing lesson as a scrollable list of lines, each showing the source
 * characters above what the user has typed. The screen width sets how many characters fit per row,
 * and a LessonEnglishModel built from the engine and that count holds the lines, the input and the
 * current line. Keystrokes reach the model through a tiny hidden text field, which is focused only
 * while the lesson is started, not paused and showing no feedback. Effects keyed on the model pass
 * engine refreshes and pause changes to it, scroll to the current line, and tear the model down
 * when it is replaced or leaves the screen.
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.ui.clickableNoRipple

@Composable
fun LessonEnglishView(engine: PracticeEngine) {
    val config = LocalConfiguration.current
    val screenWidth = config.screenWidthDp

    // Estimates the characters per row as the width minus 45 dp of margin, divided by 14 dp per
    // character. For example, 360 dp gives 315 / 14 = 22.5, so 22 characters. The result never
    // drops below 1 on very narrow widths.
    val charsPerRow = remember(screenWidth) {
        val available = (screenWidth - 45f)
        val charWidth = 14f
        max(1, (available / charWidth).toInt())
    }

    // A new model is built whenever the lesson text or the row width changes, so a width change
    // starts over with a fresh model.
    val model = remember(engine.lesson?.text, charsPerRow) { LessonEnglishModel(engine, charsPerRow) }
    val listState = rememberLazyListState()

    // Keyed on the model, so the old model is torn down when a new one replaces it, and also when
    // the view leaves composition.
    DisposableEffect(model) {
        onDispose { model.teardown() }
    }

    // This effect also runs on first composition. The check for a value above zero stops that
    // first run from resetting a model that was just built, so only actual refresh pulses cause a
    // reset.
    LaunchedEffect(model, engine.refreshPulse) {
        if (engine.refreshPulse > 0) model.reset()
    }

    LaunchedEffect(model, engine.isPaused) {
        model.setPaused(engine.isPaused)
    }

    // Scrolls only when currentLine is a valid index, so an out-of-range value never reaches
    // animateScrollToItem.
    LaunchedEffect(model, model.currentLine) {
        if (model.currentLine in model.lines.indices) {
            listState.animateScrollToItem(model.currentLine)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (engine.isPaused) 0.7f else 1f)
        ) {
            if (model.hint.isNotEmpty()) {
                PracticeInlineHint(model.hint)
            }

            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(
                        max = (config.screenHeightDp * 0.30f).dp
                    )
                    .padding(top = 20.dp)
            ) {
                // Only the current line gets a cursor, placed at its typed length. Other lines get
                // -1, which matches no cell index. The click lambda is remembered per model and
                // index so it stays the same object across recompositions.
                items(model.lines.size) { index ->
                    EnglishLineView(
                        line = model.lines[index],
                        isCurrent = index == model.currentLine,
                        isDone = index < model.currentLine,
                        cursor = if (index == model.currentLine) model.inputValues[index].length else -1,
                        onClick = remember(model, index) { { model.selectLine(index) } }
                    )
                }
                item { Spacer(modifier = Modifier.height(12.dp)) }
            }

            Spacer(modifier = Modifier.weight(1f))
        }

        // A backspace on an empty field is still sent to the model as an empty string, so the
        // model can react to it.
        HiddenTextInput(
            text = model.currentInputValue,
            focused = engine.isStarted && !engine.isPaused && engine.feedback == null,
            keyboardType = KeyboardType.Ascii,
            modifier = Modifier.size(1.dp),
            onChange = { model.handleInput(it) },
            onImeAction = { },
            onEmptyBackspace = { model.handleInput("") },
            resetSignal = model.inputResetSignal
        )

        // The dialog ignores outside taps. Only the button closes it, and it then asks the engine
        // to reload the lesson.
        if (model.showErrorModal) {
            AlertDialog(
                onDismissRequest = { },
                title = { Text(PUI.Str.error, fontSize = 14.sp, color = hexColor("#6B7280")) },
                text = { Text(PUI.Str.failedLesson, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = hexColor("#333333")) },
                confirmButton = {
                    TextButton(onClick = {
                        model.showErrorModal = false
                        engine.refreshLesson()
                    }) { Text(PUI.Str.again) }
                }
            )
        }
    }
}

@Composable
private fun EnglishLineView(line: List<EnglishCell>, isCurrent: Boolean, isDone: Boolean, cursor: Int, onClick: () -> Unit) {
    // Lines that are done are dimmed to 0.6 and upcoming lines to 0.3, while the current line also
    // gets a deeper shadow and a border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(6.dp)
            .alpha(if (isCurrent) 1f else if (isDone) 0.6f else 0.3f)
            .shadow(
                elevation = if (isCurrent) 12.dp else 2.dp,
                shape = RoundedCornerShape(12.dp),
                ambientColor = Color.Black.copy(alpha = if (isCurrent) 0.08f else 0.01f),
                spotColor = Color.Black.copy(alpha = if (isCurrent) 0.08f else 0.01f)
            )
            .background(
                if (isCurrent) Color.White else Color.White.copy(alpha = 0.4f),
                RoundedCornerShape(12.dp)
            )
            .then(if (isCurrent) Modifier.border(1.dp, Color.Black.copy(alpha = 0.05f), RoundedCornerShape(12.dp)) else Modifier)
            .clickableNoRipple(onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Row 1: Original
        EnglishCharRow(line.map { Triple(it.char.toString(), hexColor("#6B7280"), false) })

        // Row 2: Input
        EnglishCharRow(line.mapIndexed { i, cell ->
            val color = when (cell.status) {
                EnglishCellState.CORRECT -> PUI.correctGreen
                EnglishCellState.WRONG -> PUI.pink
                EnglishCellState.NONE -> hexColor("#333333")
            }
            // Untyped cells and typed spaces are shown as a no-break space, so every slot still
            // holds a character.
            Triple(cell.input?.let { if (it == ' ') "\u00A0" else it.toString() } ?: "\u00A0", color, cursor == i)
        })
    }
}

/**
 * Each character sits in a fixed 12 by 28 dp box, so the source row and the input row line up
 * column by column.
 */
@Composable
private fun EnglishCharRow(chars: List<Triple<String, Color, Boolean>>) {
    Row(modifier = Modifier.fillMaxWidth()) {
        chars.forEach { (char, color, showCursor) ->
            Box(modifier = Modifier.size(width = 12.dp, height = 28.dp), contentAlignment = Alignment.Center) {
                Text(
                    text = char,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = color,
                    fontFamily = monoFont,
                    lineHeight = 28.sp
                )
                // The cursor bar is drawn at the leading edge of the cell at the cursor index,
                // which is the next slot to type.
                if (showCursor) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .size(width = 2.dp, height = 19.6.dp)
                            .blinking(800)
                            .background(PUI.focus, RoundedCornerShape(1.dp))
                    )
                }
            }
        }
    }
}
