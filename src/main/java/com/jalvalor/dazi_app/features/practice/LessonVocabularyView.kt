/*
 * Renders a vocabulary drill for the engine's lesson: a scrollable strip of word chips, a centered
 * card that spells the current word cell by cell with its pronunciation and translation, and an
 * invisible text field that captures typing. A LessonVocabularyModel holds the words, per-word
 * inputs and states, the current index and the animation pulses, and the composables read it and
 * forward typing, confirm, chip taps and card taps back to it. Effects pass the engine's refresh
 * pulse, start flag and pause flag to the model. An error dialog blocks the screen until it is
 * confirmed, which refreshes the lesson.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor

// 상단 단어 칩 스트립 + 중앙 큰 카드 + 칸별 입력.
@Composable
fun LessonVocabularyView(engine: PracticeEngine) {
    // Keyed on the engine and the lesson text, so a new lesson text builds a fresh model instead
    // of reusing the old words and inputs.
    val state = remember(engine, engine.lesson?.text) { LessonVocabularyModel(engine) }
    // Runs teardown on the old model whenever the keyed model is replaced or the view leaves
    // composition.
    DisposableEffect(state) { onDispose { state.teardown() } }

    // refreshPulse 가 바뀌면 reset
    val prevPulse = remember(state) { mutableIntStateOf(engine.refreshPulse) }
    // prevPulse starts at the pulse the model was built with, so the first launch does nothing.
    // For example, a model built at pulse 3 is left alone, and when the pulse becomes 4 it is
    // stored and reset runs once.
    LaunchedEffect(state, engine.refreshPulse) {
        if (engine.refreshPulse != prevPulse.intValue) {
            prevPulse.intValue = engine.refreshPulse
            state.reset()
        }
    }

    // 시작 시 현재 단어 오디오 재생
    LaunchedEffect(state, engine.isStarted) {
        // Also reruns when the model is rebuilt, so a new lesson inside an already started session
        // plays its first word too.
        if (engine.isStarted) state.playCurrentWordAudio()
    }

    // Pause toggle
    val prevPaused = remember(state) { mutableStateOf(engine.isPaused) }
    // Same previous-value pattern as the refresh pulse: setPaused runs only on a real change after
    // the model exists, not for the value the model was built with.
    LaunchedEffect(state, engine.isPaused) {
        if (engine.isPaused != prevPaused.value) {
            prevPaused.value = engine.isPaused
            state.setPaused(engine.isPaused)
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Hidden IME
        key(state.focusPulse) {
            // The surrounding key(focusPulse) throws away and rebuilds this input each time
            // focusPulse changes. Focus is requested only while the lesson is started, not paused
            // and showing no feedback, and Done is routed to handleConfirm.
            HiddenTextInput(
                text = state.currentInputValue,
                focused = engine.isStarted && !engine.isPaused && engine.feedback == null,
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Done,
                onChange = { state.handleInput(it) },
                onImeAction = { state.handleConfirm() },
                resetSignal = state.inputResetSignal,
            )
        }
        // Body
        Column(
            modifier = Modifier.fillMaxSize()
                .alpha(if (engine.isPaused) 0.7f else 1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Top hint
            if (state.hint.isNotEmpty()) {
                // The hint row is left out entirely when the hint is empty, so the strip moves up.
                PracticeInlineHint(text = state.hint)
            }
            // 단어 칩 스트립
            WordScrollBar(state = state)
            // 가운데 카드 위/아래 spacer — 카드를 세로 중앙에 둠.
            Spacer(Modifier.weight(1f))
            WordCard(state = state)
            Spacer(Modifier.weight(1f))
        }

        // Error modal blocking
        if (state.showErrorModal) {
            // onDismissRequest is empty, so tapping outside the dialog or pressing back does not
            // close it. Only the button clears the flag and asks the engine to refresh the lesson.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(onClick = {
                        state.showErrorModal = false
                        engine.refreshLesson()
                    }) { errorConfirmText() }
                },
                title = { errorTitleText() },
                text = { errorBodyText() },
            )
        }
    }
}

@Composable
private fun WordScrollBar(state: LessonVocabularyModel) {
    val lazyState = rememberLazyListState()
    // 현재 단어가 바뀌면 해당 칩으로 스크롤한 뒤 viewport 중앙에 맞춘다.
    LaunchedEffect(state.currentIndex, state.words.size) {
        // Reruns when the index or the word count changes.
        val target = state.currentIndex
        // Skips when there is no valid current chip, for example an index of -1 or an empty word
        // list.
        if (target < 0 || target >= state.words.size) return@LaunchedEffect
        // Scrolling to the item first makes sure it is laid out, so its offset and size can be
        // read below.
        lazyState.animateScrollToItem(state.currentIndex)
        val layoutInfo = lazyState.layoutInfo
        // If the chip is not among the visible items, the centering step is skipped.
        val item = layoutInfo.visibleItemsInfo.firstOrNull { it.index == state.currentIndex }
        if (item != null) {
            val viewportStart = layoutInfo.viewportStartOffset
            val viewportEnd = layoutInfo.viewportEndOffset
            val viewportCenter = (viewportStart + viewportEnd) / 2
            val itemCenter = item.offset + item.size / 2
            // Example: with a viewport from 0 to 400 px the center is 200, and a chip at offset 0
            // with size 80 has its center at 40. delta is -160, so the list scrolls back 160 px.
            // Near the start of the list that scroll is clamped, and the chip stays left of
            // center.
            val delta = itemCenter - viewportCenter
            if (delta != 0) {
                lazyState.animateScrollBy(delta.toFloat())
            }
        }
    }
    LazyRow(
        state = lazyState,
        modifier = Modifier.fillMaxWidth().height(56.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Items are addressed by index, and each chip reads its own word from state.words.
        items(state.words.size) { idx ->
            WordChip(state, idx)
        }
    }
}

@Composable
internal fun WordChip(state: LessonVocabularyModel, index: Int) {
    val isCurrent = index == state.currentIndex
    val isFilled = index < state.currentIndex || state.wordStates.getOrNull(index) != VocabWordState.NONE
    // Being current wins over being filled, so the active chip always gets the brand colors even
    // after it has been answered.
    val bg = when {
        isCurrent -> PUI.brand
        isFilled -> hexColor("#E2FBE8")
        else -> Color.White
    }
    val textColor = when {
        isCurrent -> hexColor("#1E293B")
        isFilled -> hexColor("#10B981")
        else -> hexColor("#94A3B8")
    }
    val shape = RoundedCornerShape(12.dp)
    // Tapping a chip jumps to that word through selectWord.
    Box(
        modifier = Modifier
            .shadow(
                elevation = if (isCurrent) 5.dp else 1.5.dp,
                shape = shape,
                spotColor = if (isCurrent) PUI.brand else Color.Black,
                ambientColor = if (isCurrent) PUI.brand else Color.Black,
            )
            .background(bg, shape)
            .scalePressClickable(scale = 0.96f) { state.selectWord(index) }
            .padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = state.words[index].word,
            color = textColor,
            fontSize = 13.sp,
            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}

@Composable
private fun WordCard(state: LessonVocabularyModel) {
    // Nothing is drawn while the model has no current word.
    val word = state.currentWord ?: return
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card is at most 360 dp wide, and a tap anywhere on it goes to handleCardTap.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .widthIn(max = 360.dp)
                .shadow(12.dp, shape)
                .background(Color.White, shape)
                .border(1.dp, Color.Black.copy(alpha = 0.05f), shape)
                .scalePressClickable(scale = 1f) { state.handleCardTap() }
                .padding(horizontal = 24.dp, vertical = 32.dp),
        ) {
            // 글자 셀 row
            CharsRow(state = state, word = word)
            // Pinyin + translation
            Spacer(Modifier.height(16.dp))
            val pinyin = word.pronun ?: ""
            // A null pronunciation counts as empty. The line shows only when the phonetic setting
            // is on and the text is non-empty.
            if (!VocabularySettings.phoneticOff && pinyin.isNotEmpty()) {
                Text(
                    text = pinyin,
                    color = DZ.text03,
                    fontSize = 16.sp,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .background(hexColor("#F8FAFC"), CircleShape)
                        .padding(horizontal = 12.dp, vertical = 2.dp),
                )
                // The gap belongs to the pinyin branch, so no extra space is left when the pinyin
                // is hidden.
                Spacer(Modifier.height(10.dp))
            }
            // A null translation likewise counts as empty and hides the line.
            val translation = word.translation ?: ""
            if (translation.isNotEmpty()) {
                Text(
                    text = translation,
                    color = DZ.text01.copy(alpha = 0.7f),
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun CharsRow(state: LessonVocabularyModel, word: VocabWord) {
    val chars = word.word
    // A missing input for the current index counts as nothing typed.
    val input = state.inputs.getOrNull(state.currentIndex) ?: ""
    // The cursor sits on the next cell to be typed. Once the input is as long as the word, no cell
    // matches it and no cursor is drawn.
    val cursor = input.length

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        for (i in chars.indices) {
            val ch = chars[i]
            // Cell colors are worked out here from the raw input, position by position, not taken
            // from the stored word states. Both sides are normalized and lowercased before the
            // compare, so a typed 'A' against an expected 'a' counts as correct.
            val cellState: VocabWordState = if (i < input.length) {
                // 입력 글자와 정답 글자를 정규화 후 소문자로 비교.
                val typed = PinyinData.normalizeString(input[i].toString()).lowercase()
                val expectedChar = PinyinData.normalizeString(ch.toString()).lowercase()
                if (typed == expectedChar) VocabWordState.CORRECT else VocabWordState.WRONG
            } else {
                // Cells past the typed length stay neutral.
                VocabWordState.NONE
            }
            // Only the cell at hitIndex or errorIndex gets the live pulse, and every other cell
            // gets 0, which the cell never animates. When the index moves, the old cell's key
            // drops to 0 and it stays still.
            VocabCharCell(
                ch = ch,
                state = cellState,
                isCursor = (i == cursor),
                hitKey = if (i == state.hitIndex) state.hitPulse else 0,
                shakeKey = if (i == state.errorIndex) state.errorPulse else 0,
            )
        }
    }
}

/**
 * 글자 셀 하나. [hitKey]가 바뀌면 확대 애니, [shakeKey]가 바뀌면 좌우 흔들기 애니를 실행한다.
 */
@Composable
private fun VocabCharCell(ch: Char, state: VocabWordState, isCursor: Boolean, hitKey: Int, shakeKey: Int) {
    // The values are remembered per cell. The effects restart on every key change, and the > 0
    // check keeps the initial 0 and inactive cells from animating.
    val scale = remember { Animatable(1f) }
    LaunchedEffect(hitKey) {
        if (hitKey > 0) {
            // Snapping to rest first makes a new pulse restart the pop cleanly even if the last
            // one was cut off midway. The whole pop takes 300 ms.
            scale.snapTo(1f)
            scale.animateTo(1.2f, tween(150)) // 확대 event
            scale.animateTo(1f, tween(150)) // 복귀 event
        }
    }
    val shake = remember { Animatable(0f) }
    LaunchedEffect(shakeKey) {
        if (shakeKey > 0) {
            // Two swings of ±4 at 50 ms each, then 100 ms back to center, 300 ms in all. The value
            // is multiplied by density below, so 4 means 4 dp in pixels.
            shake.snapTo(0f)
            repeat(2) { // wobble 2 사이클
                shake.animateTo(4f, tween(50)) // 오른쪽 shake
                shake.animateTo(-4f, tween(50)) // 왼쪽 shake event
            }
            shake.animateTo(0f, tween(100)) // 원복 event
        }
    }
    // Neutral cells use the muted text color, while correct and wrong cells get green and red.
    val color = when (state) {
        VocabWordState.CORRECT -> hexColor("#10B981")
        VocabWordState.WRONG -> hexColor("#EF4444")
        VocabWordState.NONE -> DZ.text04
    }
    Box(
        modifier = Modifier
            .graphicsLayer { scaleX = scale.value; scaleY = scale.value; translationX = shake.value * density }
            .defaultMinSize(minWidth = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Wrong cells also get a faint red background behind the glyph.
        Text(
            text = ch.toString(),
            color = color,
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = monoFont,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .padding(bottom = 4.dp)
                .background(
                    if (state == VocabWordState.WRONG) hexColor("#EF4444").copy(alpha = 0.08f) else Color.Transparent,
                    RoundedCornerShape(4.dp),
                )
        )
        // The blinking bar is drawn under the cell where the next letter goes.
        if (isCursor) {
            // blinking cursor
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .width(20.dp)
                    .height(3.dp)
                    .blinking()
                    .background(PUI.focus, RoundedCornerShape(4.dp))
            )
        }
    }
}
