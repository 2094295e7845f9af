/*
 * Runs a listening quiz in which each question's audio is played and the learner picks the
 * matching option from a two-column grid of shuffled cards. PinyinWriterScreen holds all state:
 * the question list, current index, error count, selection, shuffled options and animation flags.
 * It passes plain values and callbacks down to WriterHeader, WriterCircleButton and
 * WriterOptionCard. Every question change goes through goTo, which fades and shrinks the grid,
 * swaps the question, reshuffles, saves progress to shared preferences and fades back in. The
 * saved index and error count are restored on load and removed when the completion dialog is
 * confirmed.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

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

private val writerBrand = DZ.primary
private val writerGreen = hexColor("#57C53C")
private val writerPink = hexColor("#E81B27")
/**
 * These keys are shared by save, the restore in the load effect and the removal in the completion
 * dialog, so renaming one makes saved progress unreachable.
 */
private const val WRITER_INDEX_KEY = "PINYIN_WRITER_PROGRESS_INDEX"
private const val WRITER_ERRORS_KEY = "PINYIN_WRITER_PROGRESS_ERRORS"
/**
 * ignoreUnknownKeys lets the lesson text carry fields that WriterRawQuestion does not declare, and
 * isLenient accepts relaxed JSON syntax.
 */
private val writerJson = Json { ignoreUnknownKeys = true; isLenient = true }

@Composable
fun PinyinWriterScreen(lessonId: String?) {
    val scope = rememberCoroutineScope()
    // Stays empty until the load effect succeeds; while it is empty, question is null and only the
    // spinner is shown.
    var questions by remember { mutableStateOf<List<WriterQuestion>>(emptyList()) }
    var current by remember { mutableIntStateOf(0) }
    var errors by remember { mutableIntStateOf(0) }
    // A non-null value blocks further option taps until it is cleared, either 1000 ms after a
    // wrong answer or by goTo.
    var selected by remember { mutableStateOf<String?>(null) }
    var options by remember { mutableStateOf<List<String>>(emptyList()) }
    // Makes errors grow at most once per question visit, however many wrong taps follow; goTo
    // resets it.
    var questionErrored by remember { mutableStateOf(false) }
    // While true, goTo refuses to run, both header buttons are disabled and option taps are
    // dropped.
    var animating by remember { mutableStateOf(false) }
    var finished by remember { mutableStateOf(false) }
    // Both animatables are applied to the option grid only, not to the header or the bottom panel.
    val alpha = remember { Animatable(1f) }
    val scaleA = remember { Animatable(1f) }

    val question = questions.getOrNull(current)

    // Reads questions and current at call time, so it must run after current changes; the answer
    // is always first in the options list, and shuffling is what hides its position.
    fun reshuffle() {
        options = questions.getOrNull(current)?.options.orEmpty().shuffled()
    }
    // Called after every index change and after the first wrong tap on a question; apply writes
    // asynchronously.
    fun save() {
        UserStore.prefs.edit()
            .putInt(WRITER_INDEX_KEY, current)
            .putInt(WRITER_ERRORS_KEY, errors)
            .apply()
    }
    // Does nothing when there is no question, or when its audio is null or empty.
    fun play() {
        val q = questions.getOrNull(current) ?: return
        val file = q.audio ?: return
        if (file.isEmpty()) return
        AudioPlayer.play(file, "https://media.example/audio/")
    }
    // Indices outside the list are ignored, so the header's end cases are harmless. The 0.95 scale
    // runs in a child coroutine alongside the 300 ms fade-out, and the question is swapped only
    // once alpha has reached 0, so the change is never seen half-done.
    fun goTo(index: Int, autoPlay: Boolean = true) {
        if (animating || index !in questions.indices) return
        animating = true
        scope.launch {
            launch { scaleA.animateTo(0.95f, tween(300, easing = FastOutSlowInEasing)) }
            alpha.animateTo(0f, tween(300))
            current = index
            selected = null
            questionErrored = false
            reshuffle()
            save()
            launch { scaleA.animateTo(1f, tween(300, easing = FastOutSlowInEasing)) }
            alpha.animateTo(1f, tween(300))
            // Cleared only after the fade-in finishes, so taps during the roughly 600 ms
            // transition are dropped.
            animating = false
            // The header passes true here, while the automatic advance after a correct answer
            // passes false.
            if (autoPlay) play()
        }
    }

    // Keyed on lessonId, so the effect reruns if it changes. A null id falls back to resolving the
    // lesson by course title. Any failure in fetching or decoding becomes null, shows the toast
    // and leaves the spinner in place.
    LaunchedEffect(lessonId) {
        val resolvedId = lessonId
            ?: resolveWriterLessonId("听写练习")
        val detail = resolvedId?.let { runCatching { CourseService.lessonDetail(it) }.getOrNull() }
        val raw = detail?.text?.let {
            runCatching { writerJson.decodeFromString<List<WriterRawQuestion>>(it) }.getOrNull()
        }
        if (raw == null) {
            ToastCenter.show("获取课程信息失败")
            return@LaunchedEffect
        }
        // The correct answer comes first, followed by the remaining distinct options
        questions = raw.map { question ->
            WriterQuestion(question.key, listOf(question.key) + question.options.filter { it != question.key }, question.audio)
        }
        // The saved index is used only when it is in range. For example, 12 saved against 10
        // loaded questions keeps index 0, while the error count is restored unchecked.
        val savedIndex = UserStore.prefs.getInt(WRITER_INDEX_KEY, 0)
        if (savedIndex in questions.indices) current = savedIndex
        errors = UserStore.prefs.getInt(WRITER_ERRORS_KEY, 0)
        // Reshuffles after current is restored so the options match the resumed question, then
        // plays its audio automatically.
        reshuffle()
        play()
    }
    // Stops any playing audio when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { AudioPlayer.stop() } }

    Column(Modifier.fillMaxSize().background(DZ.bg)) {
        DZNavBar("听写练习", { AppRouter.pop() })
        val canPrev = current > 0 && !animating
        // For a single question, both canPrev and canNext are false.
        val canNext = current < questions.size - 1 && !animating
        WriterHeader(current, questions.size, errors, canPrev, canNext, { goTo(current - 1, autoPlay = true) }, { goTo(current + 1, autoPlay = true) })
        if (question == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = writerBrand) }
        } else {
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp).alpha(alpha.value).scale(scaleA.value), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Lays the options out two per row; 5 options give rows of 2, 2 and 1.
                options.chunked(2).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        row.forEach { option ->
                            WriterOptionCard(option, selected == option, option == question.key, Modifier.weight(1f)) {
                                // Keeps one answer on screen at a time and ignores taps
                                // mid-transition.
                                if (animating || selected != null) return@WriterOptionCard
                                selected = option
                                if (option == question.key) {
                                    AudioPlayer.play("success.mp3", "https://media.example/mobile-app/assets/mp/audio/")
                                    ToastCenter.show("答对了！", ToastCenter.Icon.SUCCESS, 1500L)
                                    // Captures the answered index so the delayed advance can tell
                                    // whether the header moved to another question in the
                                    // meantime.
                                    val answered = current
                                    scope.launch {
                                        // The 800 ms pause lets the success feedback show.
                                        // Advancing after a correct answer does not auto-play; the
                                        // last question opens the completion dialog instead. A
                                        // question changed meanwhile by the header stays.
                                        delay(800)
                                        if (current != answered) return@launch
                                        if (current + 1 < questions.size) {
                                            goTo(current + 1, autoPlay = false)
                                        } else {
                                            finished = true
                                        }
                                    }
                                } else {
                                    // Only the first wrong tap on a question counts and is saved
                                    // at once, so the counter survives leaving the screen.
                                    if (!questionErrored) { questionErrored = true; errors += 1; save() }
                                    AudioPlayer.play("warning.mp3", "https://media.example/mobile-app/assets/mp/audio/")
                                    scope.launch {
                                        // Clearing the selection after 1000 ms re-enables the
                                        // cards, letting the learner try again on the same
                                        // question.
                                        delay(1000)
                                        selected = null
                                    }
                                }
                            }
                        }
                        // Pads an odd last row with an empty weighted slot so its single card
                        // keeps half the width rather than stretching.
                        repeat(2 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }

            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .drawBehind { drawRect(DZ.divider, topLeft = Offset.Zero, size = Size(size.width, 1.dp.toPx())) }
                    .navigationBarsPadding()
                    .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(writerBrand)
                        .clickableNoRipple { play() },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(model = "https://media.example/mobile-app/assets/mp/svgs/p-audio.svg", contentDescription = null, modifier = Modifier.size(24.dp))
                    Spacer(Modifier.size(8.dp))
                    Text("再听一遍", fontSize = 17.sp, color = DZ.text01, fontWeight = FontWeight.SemiBold)
                }
                Text("根据读音，选择正确的字母", fontSize = 14.sp, color = DZ.text04)
            }
        }
    }

    // onDismissRequest does nothing, so the dialog closes only through its button, which clears
    // saved progress before leaving the screen.
    if (finished) AlertDialog(
        onDismissRequest = {},
        title = { Text("学习完成") },
        text = { Text("恭喜你，已完成全部拼音！") },
        confirmButton = {
            TextButton(onClick = {
                finished = false
                UserStore.prefs.edit().remove(WRITER_INDEX_KEY).remove(WRITER_ERRORS_KEY).apply()
                AppRouter.pop()
            }) { Text("好的，谢谢") }
        },
        containerColor = Color.White
    )
}

// Uses the first lesson of the matching course, or the course id when it has no lessons
private suspend fun resolveWriterLessonId(courseTitle: String): String? {
    // Any exception from the service call is turned into null, as is a missing course with this
    // title.
    val list = runCatching { CourseService.coursePinyinLearn() }.getOrNull() ?: return null
    val course = list.courses.firstOrNull { it.courseTitle == courseTitle }
        ?: return null
    // ifEmpty turns an empty course id into null, so the caller shows its failure toast instead of
    // requesting an empty id.
    return course.lessons.firstOrNull()?.lessonId ?: course.courseId.ifEmpty { null }
}

/**
 * Shows the 1-based position, for example index 0 of 8 as 1/8. The error badge appears only once
 * errors is above zero.
 */
@Composable
private fun WriterHeader(
    current: Int,
    total: Int,
    errors: Int,
    canPrev: Boolean,
    canNext: Boolean,
    onPrev: () -> Unit,
    onNext: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .drawBehind { drawRect(DZ.divider, topLeft = Offset(0f, size.height - 1.dp.toPx()), size = Size(size.width, 1.dp.toPx())) }
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        WriterCircleButton("‹", canPrev, onPrev)
        WriterCircleButton("›", canNext, onNext)
        Spacer(Modifier.weight(1f))
        Row(Modifier.clip(CircleShape).background(hexColor("#F8F8F8")).padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(writerGreen))
            Text("${current + 1}/$total", fontSize = 14.sp, color = DZ.text01, fontFamily = FontFamily.Monospace)
        }
        if (errors > 0) Row(Modifier.clip(CircleShape).background(hexColor("#FDF5F3")).padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(writerPink))
            Text("错误: $errors", fontSize = 14.sp, color = writerPink, fontFamily = FontFamily.Monospace)
        }
    }
}

/**
 * A disabled button is drawn at 40% opacity; it still receives the click but skips onClick.
 */
@Composable
private fun WriterCircleButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(Modifier.size(40.dp).alpha(if (enabled) 1f else 0.4f).clip(CircleShape).background(Color.White).border(1.dp, DZ.divider.copy(alpha = .35f), CircleShape).clickableNoRipple { if (enabled) onClick() }, contentAlignment = Alignment.Center) {
        Text(label, fontSize = 22.sp, color = DZ.text01, fontWeight = FontWeight.Medium)
    }
}

/**
 * Green with a 5% enlargement marks a selected correct card, and pink marks a selected wrong one.
 * Unselected cards are white whether or not they are correct, so the correct flag never shows the
 * answer before a tap.
 */
@Composable
private fun WriterOptionCard(text: String, selected: Boolean, correct: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val bg = when {
        selected && correct -> writerGreen
        selected -> writerPink
        else -> Color.White
    }
    Box(
        modifier = modifier
            .height(112.dp)
            .scale(if (selected && correct) 1.05f else 1f)
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickableNoRipple(onClick),
        contentAlignment = Alignment.TopStart
    ) {
        Text(text, Modifier.align(Alignment.Center), color = if (selected) Color.White else DZ.text01, fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
        // The corner badge appears only on the selected card, with a tick or a cross depending on
        // correct.
        if (selected) Box(Modifier.align(Alignment.TopEnd).padding(8.dp).size(24.dp).clip(CircleShape).background(Color.White.copy(alpha = .2f)), contentAlignment = Alignment.Center) {
            Text(if (correct) "✓" else "✕", fontSize = 12.sp, color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
