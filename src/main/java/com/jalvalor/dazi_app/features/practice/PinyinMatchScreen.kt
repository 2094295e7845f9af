/*
 * Runs a pinyin-matching drill in which the learner taps pinyin pieces that join into a string,
 * and that string is compared with the answer for the shown character. A launched effect resolves
 * a lesson id, loads the lesson's JSON into the question list, restores the saved index and
 * shuffles that question's options. Taps go through pick, which plays each piece's audio and, when
 * the joined selection equals the answer, moves on via nextQuestion and switchQuestion.
 * switchQuestion fades the content out, swaps the index, selection and options, saves the index,
 * then fades back in, with isAnimating blocking taps and navigation meanwhile.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.service.CourseService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.DZNavBar
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * One preferences key holds the current question index for this screen; it is written on every
 * switch and removed when the completion dialog is confirmed.
 */
private const val MATCH_PROGRESS_KEY = "PINYIN_MATCH_PROGRESS"
/**
 * Decodes the lesson text into MatchQuestion lists, skipping fields the class lacks and accepting
 * lenient JSON.
 */
private val matchJson = Json { ignoreUnknownKeys = true; isLenient = true }
private val matchBrand = DZ.primary
private val matchBrandStrong = DZ.primary01
private val matchGreen = hexColor("#57C53C")
private val matchPink = hexColor("#E81B27")

// Audio file names used to read out a standalone initial.
private val shengmuRead = mapOf(
    "b" to "bo1", "p" to "po1", "m" to "mo1", "f" to "fo1", "d" to "de1",
    "t" to "t", "n" to "ne1", "l" to "le1", "g" to "ge1", "k" to "ke1",
    "h" to "he1", "j" to "ji1", "q" to "qi1", "x" to "xi1", "zh" to "zhi1",
    "ch" to "chi1", "sh" to "shi1", "r" to "r", "z" to "zi1", "c" to "ci1",
    "s" to "si1",
)

// Audio file names used to read out a final.
private val yunmuRead = mapOf(
    "a" to "a1", "o" to "o1", "e" to "e1", "i" to "i", "u" to "wu1",
    "ü" to "v", "v" to "v", "ai" to "ai1", "ei" to "ei1", "ui" to "wei1",
    "ao" to "ao1", "ou" to "ou1", "iu" to "you1", "ie" to "ye1",
    "üe" to "yue1", "ve" to "yue1", "er" to "er1", "an" to "an1",
    "en" to "en1", "in" to "yin1", "un" to "wen1", "ün" to "yun1",
    "vn" to "yun1", "ang" to "ang1", "eng" to "eng1", "ing" to "ying1",
    "ong" to "ong",
)

/**
 * Builds the list of audio files for one option and plays them in order. A bare initial found in
 * shengmuRead plays its single mapped file, for example "b" gives ["bo1.mp3"]. Otherwise, if the
 * split yields an initial, that initial's own name is played, followed by the final mapped through
 * yunmuRead or left as is. For example, a split into "m" and "a" gives ["m.mp3", "a1.mp3"]. With
 * no initial, or no split at all, only the final (or the raw option) is played.
 */
private fun playOptionReading(option: String) {
    val parts = PinyinData.splitShengmuYunmu(option)
    val files = when {
        shengmuRead.containsKey(option) -> {
            // The containsKey test above guarantees the lookup is non-null here.
            listOf(requireNotNull(shengmuRead[option]) + ".mp3")
        }
        parts?.shengmu != null -> listOf(
            parts.shengmu + ".mp3",
            (yunmuRead[parts.yunmuWithTone] ?: parts.yunmuWithTone) + ".mp3",
        )
        else -> listOf((yunmuRead[parts?.yunmuWithTone ?: option] ?: (parts?.yunmuWithTone ?: option)) + ".mp3")
    }
    AudioPlayer.playSequence(files, "https://cdn.example/audio/mp3/")
}

/**
 * Finds a lesson id from the course list by exact course title. It takes the first lesson of the
 * first matching course and falls back to that course's id when it has no lessons. It returns null
 * if the request throws, no title matches, or the fallback id is empty.
 */
private suspend fun resolveMatchLessonId(courseTitle: String): String? {
    val data = runCatching { CourseService.coursePinyinLearn() }.getOrNull() ?: return null
    return data.courses.firstOrNull { it.courseTitle == courseTitle }
        ?.let { it.lessons.firstOrNull()?.lessonId ?: it.courseId.takeIf { id -> id.isNotEmpty() } }
}

@Composable
fun PinyinMatchScreen(lessonId: String?) {
    val scope = rememberCoroutineScope()
    // Holds the loaded questions; it stays empty until the effect below succeeds, and while it is
    // empty the body shows only a spinner.
    val questions = remember { mutableStateOf<List<MatchQuestion>>(emptyList()) }
    val currentIndex = remember { mutableIntStateOf(0) }
    // Picked options in tap order; their concatenation is what gets compared with the answer.
    val selected = remember { mutableStateListOf<String>() }
    val shuffledOptions = remember { mutableStateOf<List<String>>(emptyList()) }
    val isAnimating = remember { mutableStateOf(false) }
    val showCompleteDialog = remember { mutableStateOf(false) }
    // Drives the fade of the question area; switchQuestion animates it from 1 to 0 and back.
    val contentAlpha = remember { Animatable(1f) }

    val current = questions.value.getOrNull(currentIndex.intValue)
    val selectedText = selected.joinToString("")
    // Recomputed on every recomposition, so the card colour follows the selection as it changes.
    val isCorrect = current != null && selectedText == current.answer

    // Reads the index from state, so it must run after currentIndex is updated, as switchQuestion
    // and the load effect do.
    fun reshuffle() {
        shuffledOptions.value = questions.value.getOrNull(currentIndex.intValue)?.options.orEmpty().shuffled()
    }

    fun saveProgress() {
        UserStore.prefs.edit().putInt(MATCH_PROGRESS_KEY, currentIndex.intValue).apply()
    }

    // Ignores calls during a running transition or for an out-of-range index. The swap happens
    // while alpha is 0, so the old selection never shows against the new character. Total time is
    // 200 ms out and 400 ms in.
    fun switchQuestion(index: Int) {
        if (isAnimating.value || index !in questions.value.indices) return
        isAnimating.value = true
        scope.launch {
            contentAlpha.animateTo(0f, tween(200, easing = LinearOutSlowInEasing))
            currentIndex.intValue = index
            selected.clear()
            reshuffle()
            saveProgress()
            contentAlpha.animateTo(1f, tween(400, easing = LinearOutSlowInEasing))
            isAnimating.value = false
        }
    }

    // On the last question it waits 800 ms, leaving the success toast visible, then opens the
    // completion dialog; otherwise it advances by one with the fade.
    fun nextQuestion() {
        if (currentIndex.intValue >= questions.value.lastIndex) {
            scope.launch {
                delay(800)
                showCompleteDialog.value = true
            }
        } else {
            switchQuestion(currentIndex.intValue + 1)
        }
    }

    // Restarts whenever lessonId changes. Any failure in resolving, fetching or decoding shows a
    // toast and leaves questions empty, so the spinner stays up. A saved index outside the new
    // list is ignored and the index stays where it was, 0 on first load.
    LaunchedEffect(lessonId) {
        val resolvedLessonId = lessonId ?: resolveMatchLessonId("识字选拼音")
        if (resolvedLessonId == null) {
            ToastCenter.show("获取课程信息失败")
            return@LaunchedEffect
        }
        val detail = runCatching { CourseService.lessonDetail(resolvedLessonId) }.getOrNull()
        val parsed = detail?.text?.let {
            runCatching { matchJson.decodeFromString<List<MatchQuestion>>(it) }.getOrNull()
        }
        if (parsed == null) {
            ToastCenter.show("获取课程信息失败")
            return@LaunchedEffect
        }
        questions.value = parsed
        val saved = UserStore.prefs.getInt(MATCH_PROGRESS_KEY, 0)
        if (saved in parsed.indices) currentIndex.intValue = saved
        reshuffle()
    }

    DisposableEffect(Unit) {
        onDispose {}
    }

    // A tap on an already selected option removes it silently; any other tap plays the option's
    // reading and appends it. The answer check joins the list again instead of using selectedText,
    // because that value was captured at composition and does not yet include this tap. For
    // example, with answer "ma" and ["m"] selected, tapping "a" makes "ma" and triggers success.
    // Taps made during a transition are dropped.
    fun pick(option: String) {
        if (isAnimating.value) return
        if (!selected.remove(option)) {
            playOptionReading(option)
            selected.add(option)
            if (selected.joinToString("") == current?.answer) {
                AudioPlayer.play("success.mp3", "https://cdn.example/mobile-app/assets/mp/audio/")
                ToastCenter.show("答对了！", ToastCenter.Icon.SUCCESS, 1500)
                scope.launch { nextQuestion() }
            }
        }
    }

    Column(Modifier.fillMaxSize().background(DZ.bg)) {
        DZNavBar("识字选拼音", { AppRouter.pop() })
        val index = currentIndex.intValue
        val total = questions.value.size
        // Both arrows are disabled during a transition and at each end of the list, so they cannot
        // start a second fade or leave the range.
        MatchProgressHeader(
            index = index,
            total = total,
            hasPrev = index > 0 && !isAnimating.value,
            hasNext = index < total - 1 && !isAnimating.value,
            onPrev = { switchQuestion(currentIndex.intValue - 1) },
            onNext = { switchQuestion(currentIndex.intValue + 1) },
        )

        val question = current
        // current is null both before loading finishes and after a failed load.
        if (question == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = matchBrand)
            }
        } else {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
                    .alpha(contentAlpha.value),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Any non-empty selection that does not equal the answer, including a correct
                // prefix, is drawn as wrong.
                MatchSelectedCard(selectedText, selected.isEmpty(), isCorrect)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .border(1.dp, DZ.divider, RoundedCornerShape(16.dp))
                        .padding(horizontal = 40.dp, vertical = 32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(question.text, fontSize = 48.sp, color = DZ.text01, fontWeight = FontWeight.Bold)
                }
                MatchOptionsGrid(shuffledOptions.value, selected, ::pick)
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Plays only audio2 and does nothing when it is absent.
                    MatchBigButton("朗读字", Color.White, Modifier.weight(1f)) {
                        question.audio2?.let { AudioPlayer.play(it, "https://cdn.example/audio/") }
                    }
                    // Plays the audio1 files in order, then audio2 if present; either part may be
                    // missing, giving a shorter or empty sequence.
                    MatchBigButton("拼读", matchBrand, Modifier.weight(1f)) {
                        val files = buildList {
                            addAll(question.audio1 ?: emptyList())
                            question.audio2?.let { add(it) }
                        }
                        scope.launch { AudioPlayer.playSequence(files, "https://cdn.example/audio/") }
                    }
                    MatchBigButton("清空", Color.White, Modifier.weight(1f)) { selected.clear() }
                }
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text("请选择拼音字母组成汉字音节", fontSize = 14.sp, color = DZ.text04)
                    Text("寻求提示请点击“拼读”", fontSize = 12.sp, color = DZ.text04.copy(alpha = 0.8f))
                }
            }
        }
    }

    if (showCompleteDialog.value) {
        // onDismissRequest does nothing, so the dialog closes only through its button. That button
        // clears the saved index, so the next visit starts from the first question, and then
        // leaves the screen.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    showCompleteDialog.value = false
                    UserStore.prefs.edit().remove(MATCH_PROGRESS_KEY).apply()
                    AppRouter.pop()
                }) { Text("返回上一页", color = matchBrand) }
            },
            title = { Text("🎉 恭喜完成！") },
            text = { Text("你已完成全部识字选拼音题目") },
            containerColor = Color.White,
        )
    }
}

/**
 * Shows previous and next arrows, a progress bar and an "n/total" label for the current question.
 */
@Composable
private fun MatchProgressHeader(
    index: Int,
    total: Int,
    hasPrev: Boolean,
    hasNext: Boolean,
    onPrev: () -> Unit,
    onNext: () -> Unit,
) {
    // Fraction of questions reached, counting the current one: index 2 of 10 gives 3/10 = 0.3. An
    // empty list gives 0 to avoid dividing by zero. Changes animate over 300 ms.
    val progress by animateFloatAsState(
        targetValue = if (total == 0) 0f else (index + 1f) / total.toFloat(),
        animationSpec = tween(300),
        label = "match-progress",
    )
    Box(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .drawBehind { drawRect(DZ.divider, topLeft = Offset(0f, size.height - 1.dp.toPx()), size = Size(size.width, 1.dp.toPx())) }
            .padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            MatchCircleButton("‹", hasPrev, onPrev)
            MatchCircleButton("›", hasNext, onNext)
            Spacer(Modifier.weight(1f))
            Box(Modifier.width(128.dp).height(6.dp).clip(RoundedCornerShape(3.dp)).background(DZ.divider)) {
                Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(6.dp).clip(RoundedCornerShape(3.dp)).background(matchBrand))
            }
            Text("${index + 1}/$total", fontSize = 14.sp, color = DZ.text03)
        }
    }
}

/**
 * A disabled button stays clickable but is drawn at 40% alpha, and its click does nothing.
 */
@Composable
private fun MatchCircleButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .size(40.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(Color.White)
            .border(1.dp, DZ.divider.copy(alpha = 0.35f), CircleShape)
            .clickableNoRipple { if (enabled) onClick() },
        contentAlignment = Alignment.Center,
    ) { Text(text, fontSize = 22.sp, color = DZ.text01, fontWeight = FontWeight.Medium) }
}

/**
 * Shows the current selection: a dashed placeholder when nothing is picked, otherwise the joined
 * text on green if it equals the answer and on pink if not.
 */
@Composable
private fun MatchSelectedCard(text: String, isEmpty: Boolean, isCorrect: Boolean) {
    if (isEmpty) {
        // Dashes of 12 px with 12 px gaps; remembered so the effect is not rebuilt on each
        // recomposition.
        val dash = remember { PathEffect.dashPathEffect(floatArrayOf(12f, 12f), 0f) }
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 80.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .drawBehind { drawRoundRect(DZ.divider, cornerRadius = CornerRadius(16.dp.toPx()), style = Stroke(width = 2.dp.toPx(), pathEffect = dash)) }
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) { Text("请选择拼音", fontSize = 18.sp, color = DZ.text04) }
    } else {
        val bg = if (isCorrect) matchGreen else matchPink
        Box(
            Modifier.fillMaxWidth().heightIn(min = 80.dp).clip(RoundedCornerShape(16.dp)).background(bg).padding(16.dp),
            contentAlignment = Alignment.Center,
        ) { Text(text, fontSize = 32.sp, color = Color.White, fontWeight = FontWeight.Bold, letterSpacing = 2.sp, textAlign = TextAlign.Center) }
    }
}

/**
 * Lays options out four per row in the order given. Each cell is highlighted when its text is in
 * the selection, so equal texts highlight together.
 */
@Composable
private fun MatchOptionsGrid(options: List<String>, selected: List<String>, onPick: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Six options, for example, give a row of four and a row of two.
        options.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                row.forEach { option ->
                    val isSelected = option in selected
                    // A selected cell is scaled to 1.05, filled with the brand colour and outlined
                    // with the stronger brand colour.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(64.dp)
                            .scale(if (isSelected) 1.05f else 1f)
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (isSelected) matchBrand else Color.White)
                            .let { if (isSelected) it.border(2.dp, matchBrandStrong, RoundedCornerShape(16.dp)) else it }
                            .clickableNoRipple { onPick(option) },
                        contentAlignment = Alignment.Center,
                    ) { Text(option, fontSize = 22.sp, color = DZ.text01, fontWeight = FontWeight.SemiBold) }
                }
                // Pad short rows so every cell keeps the same width.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * A fixed-height rounded action button whose colour the caller chooses.
 */
@Composable
private fun MatchBigButton(text: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .height(56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(color)
            .let { if (color == Color.White) it.border(1.dp, DZ.divider, RoundedCornerShape(16.dp)) else it }
            .clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, fontSize = 17.sp, color = DZ.text01, fontWeight = FontWeight.SemiBold) }
}
