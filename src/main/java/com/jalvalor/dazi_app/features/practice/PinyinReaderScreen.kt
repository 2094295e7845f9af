/*
 * Shows a pinyin reading grid. The screen gets a lesson id, either from its argument or by looking
 * up a fixed course title. It fetches that lesson's chapters as tabs, then loads the selected
 * chapter's items by decoding the lesson detail text as JSON. Items appear as a four-column grid
 * of cards, and tapping a card plays its audio through AudioPlayer while the card pulses. Initial
 * loading runs in a LaunchedEffect, and tab taps relaunch loadItems. Each load captures its
 * chapter id, and its setters write state only while that chapter is still selected. Audio is
 * stopped on chapter switch and when the screen leaves composition.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvalor.dazi_app.R
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.service.CourseService
import com.jalvalor.dazi_app.core.ui.DZNavBar
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.core.ui.clickableNoRipple

import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * ignoreUnknownKeys lets item JSON carry extra fields without failing decoding, and isLenient
 * accepts relaxed JSON syntax such as unquoted strings.
 */
private val readerJson = Json { ignoreUnknownKeys = true; isLenient = true }

/**
 * readerBrand colours the tab underline, the spinner and the selected card fill; readerBrandStrong
 * is used only for the selected card border.
 */
private val readerBrand = DZ.primary
private val readerBrandStrong = DZ.primary01

@Composable
fun PinyinReaderScreen(lessonId: String?) {
    // Stays null until a lesson id is found, and loadItems returns at once for a null id.
    var resolvedLessonId by remember { mutableStateOf<String?>(null) }
    var chapters by remember { mutableStateOf<List<CourseService.Chapter>>(emptyList()) }
    var selectedChapterId by remember { mutableStateOf<String?>(null) }
    var items by remember { mutableStateOf<List<ReaderItem>>(emptyList()) }
    var selectedItemId by remember { mutableStateOf<String?>(null) }
    // Starts true so the spinner shows before the first effect run rather than an empty grid.
    var loading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // Keyed on lessonId, so a new argument cancels the running load and starts over.
    LaunchedEffect(lessonId) {
        loading = true
        val id = lessonId ?: resolveReaderLessonId("发音练习")
        if (id == null) {
            loading = false
            ToastCenter.show("获取课程列表失败")
            return@LaunchedEffect
        }
        resolvedLessonId = id
        // runCatching turns any failure of the request into null; chapters then keep their
        // previous value, and a toast is shown.
        val resolvedChapters = runCatching { CourseService.chapterList(id) }.getOrNull()
        if (resolvedChapters != null) {
            chapters = resolvedChapters
            // An empty chapter list gives a null selection, and the item load below then passes a
            // null chapter id.
            selectedChapterId = resolvedChapters.firstOrNull()?.chapterId
        } else ToastCenter.show("获取课程列表失败")
        // A reply for a chapter that is no longer selected is dropped.
        val chapterId = selectedChapterId
        loadItems(resolvedLessonId, { if (selectedChapterId == chapterId) loading = it }, chapterId) { if (selectedChapterId == chapterId) items = it }
    }
    // Stops playback when the screen is disposed, so audio doesn't outlive it.
    DisposableEffect(Unit) { onDispose { AudioPlayer.stop() } }

    Column(Modifier.fillMaxSize().background(DZ.bg)) {
        DZNavBar("拼音读音学习", { AppRouter.pop() })

        // The tab row is hidden entirely when no chapters were returned.
        if (chapters.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().background(Color.White).drawBehind {
                    // bottom divider line
                    drawRect(hexColor("#E5E5EA"), Offset(0f, size.height - 1.dp.toPx()), Size(size.width, 1.dp.toPx()))
                }
            ) {
                chapters.forEach { chapter ->
                    val selected = chapter.chapterId == selectedChapterId
                    // weight(1f) splits the row evenly, so three chapters each take a third of the
                    // width.
                    Column(
                        Modifier.weight(1f).clickableNoRipple {
                            // Tapping the current tab does nothing, so it never reloads or
                            // interrupts playback.
                            if (selected) return@clickableNoRipple
                            AudioPlayer.stop()
                            // The card highlight is cleared before switching, so no card from the
                            // old chapter stays pulsing in the new grid.
                            selectedItemId = null
                            selectedChapterId = chapter.chapterId
                            // Earlier launches are not cancelled, so overlapping loads can run at
                            // once. The chapter-id guards keep only the reply for the current tab.
                            scope.launch {
                                // Loads the tapped chapter; its reply is dropped once another
                                // chapter is selected.
                                val chapterId = chapter.chapterId
                                loadItems(resolvedLessonId, { if (selectedChapterId == chapterId) loading = it }, chapterId) { if (selectedChapterId == chapterId) items = it }
                            }
                        }.padding(vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(chapter.title, color = if (selected) DZ.text01 else DZ.text03, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        Box(
                            Modifier.width(32.dp).height(3.dp).clip(RoundedCornerShape(1.5.dp))
                                .background(if (selected) readerBrand else Color.Transparent)
                        )
                    }
                }
            }
        }

        // While loading, the spinner replaces the whole grid instead of overlaying it.
        if (loading) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = readerBrand)
                Spacer(Modifier.height(8.dp))
                Text("加载中...", color = DZ.text03, fontSize = 13.sp)
            }
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // chunked(4) splits ten items into rows of 4, 4 and 2.
                items.chunked(4).forEach { rowItems ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        rowItems.forEach { item ->
                            ReaderCard(
                                item = item,
                                selected = selectedItemId == item.id,
                                modifier = Modifier.weight(1f)
                            ) {
                                // Selection is set before play starts and drives the card's pulse.
                                selectedItemId = item.id
                                AudioPlayer.play(item.audio, "https://media.example/audio/") {
                                    // The highlight is cleared only if this card is still
                                    // selected, so the lambda doesn't undo a newer tap on another
                                    // card.
                                    if (selectedItemId == item.id) selectedItemId = null
                                }
                            }
                        }
                        // Pads short rows with weighted spacers; a row of 2 gets 2 spacers, so its
                        // cards keep a quarter width each.
                        repeat(4 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

/**
 * Fetches lesson detail for a chapter and decodes its text as a list of ReaderItem. A failed
 * request, missing text and bad JSON all end the same way: a toast, loading turned off and items
 * left unchanged.
 */
private suspend fun loadItems(
    lessonId: String?,
    setLoading: (Boolean) -> Unit,
    chapterId: String?,
    setItems: (List<ReaderItem>) -> Unit
) {
    // A null lesson id returns before setLoading, so the loading flag is not touched.
    val resolvedLessonId = lessonId ?: return
    setLoading(true)
    val detail = runCatching { CourseService.lessonDetail(resolvedLessonId, chapterId) }.getOrNull()
    val loadedItems = detail?.text?.let { text ->
        runCatching { readerJson.decodeFromString<List<ReaderItem>>(text) }.getOrNull()
    }
    if (loadedItems == null) {
        setLoading(false)
        ToastCenter.show("获取课程信息失败")
        return
    }
    // Items are set before loading is turned off, so the grid shows the new items as soon as the
    // spinner goes.
    setItems(loadedItems)
    setLoading(false)
}

@Composable
private fun ReaderCard(item: ReaderItem, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The transition runs for every card, but its values are applied only to the selected one.
    val pulse = rememberInfiniteTransition(label = "reader-pulse")
    // Each value moves from 1 to its target over 750 ms and back, so one full pulse takes 1.5 s.
    val pulseScale by pulse.animateFloat(
        1f,
        0.99f,
        infiniteRepeatable(tween(750), RepeatMode.Reverse),
        label = "reader-pulse-scale"
    )
    val pulseAlpha by pulse.animateFloat(
        1f,
        0.98f,
        infiniteRepeatable(tween(750), RepeatMode.Reverse),
        label = "reader-pulse-alpha"
    )
    // Scale and alpha come before clip and background, so the fill and border pulse with the
    // content. Padding comes last, so it insets only the text.
    Column(
        Modifier.then(modifier).height(96.dp)
            .scale(if (selected) pulseScale else 1f)
            .alpha(if (selected) pulseAlpha else 1f)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) readerBrand else Color.White)
            .then(if (selected) Modifier.border(2.dp, readerBrandStrong, RoundedCornerShape(16.dp)) else Modifier)
            .clickableNoRipple(onClick)
            .padding(horizontal = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(item.key, color = DZ.text01, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Image(painterResource(R.drawable.cdn_pr_playbtn), contentDescription = null, modifier = Modifier.size(16.dp))
            // Long item text is cut to one line with an ellipsis so every card keeps its fixed 96
            // dp height.
            Text(item.text, color = DZ.text03, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Returns null if the course request fails or no course has this exact title. Otherwise it prefers
 * the course's first lesson id and falls back to the course id. A course with no lessons and an
 * empty course id also yields null, which the caller reports with a toast.
 */
private suspend fun resolveReaderLessonId(courseTitle: String): String? {
    val data = runCatching { CourseService.coursePinyinLearn() }.getOrNull() ?: return null
    val course = data.courses.find { it.courseTitle == courseTitle } ?: return null
    return course.lessons.firstOrNull()?.lessonId ?: course.courseId.takeIf { it.isNotEmpty() }
}
