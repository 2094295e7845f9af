/*
 * Shows a two-pane practice screen: a chapter list on the left and, on the right, collapsible
 * groups of syllable rows loaded from the selected chapter's lesson detail. Loading runs as a
 * chain of effects: the first resolves a lesson id and fetches chapters plus the saved expand
 * state, and the second reacts to the chapter list or the selection by decoding that chapter's
 * text into groups. Expand state is one map keyed by group key, shared by every chapter, and it is
 * written to preferences on each toggle. Tapping a row sets playingRowId, which drives a
 * three-frame icon animation while AudioPlayer plays that row's clips.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.jalvalor.dazi_app.R
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.service.CourseService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.DZNavBar
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.core.ui.clickableNoRipple

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal val syllableBrand = DZ.primary
private val syllableGreen = hexColor("#57C53C")

private const val PROGRESS_KEY = "PINYIN_SYLLABLE_PROGRESS"
/**
 * ignoreUnknownKeys and isLenient let payloads with extra fields or loosely quoted values still
 * decode, instead of failing the whole chapter.
 */
private val syllableJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * Returns null when the catalog call throws, or when no course has exactly this title.
 */
private suspend fun resolveSyllableLessonId(courseTitle: String): String? {
    val catalog = runCatching { CourseService.coursePinyinLearn() }.getOrNull() ?: return null
    val course = catalog.courses.firstOrNull { it.courseTitle == courseTitle } ?: return null
    // Prefers the course's first lesson id and only falls back to courseId when there are no
    // lessons, treating an empty courseId as not found.
    course.lessons.firstOrNull()?.lessonId?.let { return it }
    return course.courseId.takeIf { it.isNotEmpty() }
}

/** 分组 key -> 该组的 [SyllableRow, ...] */
private typealias SyllablePayload = Map<String, List<SyllableRow>>

@Composable
fun PinyinSyllableScreen(lessonId: String?) {
    val scope = rememberCoroutineScope()
    // Each piece of state lives in remember, so it survives recomposition but resets when the
    // screen leaves composition.
    var chapters by remember { mutableStateOf<List<CourseService.Chapter>>(emptyList()) }
    var selectedIndex by remember { mutableIntStateOf(0) }
    var groups by remember { mutableStateOf<List<SyllableGroup>>(emptyList()) }
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    var playingRowId by remember { mutableStateOf<String?>(null) }
    var playFrame by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    val listState = rememberLazyListState()

    // Serializes the whole expanded map on every toggle, replacing the previous entry under
    // PROGRESS_KEY; apply() writes asynchronously, so the UI does not wait on disk.
    fun saveExpandedMap() {
        val encoded = syllableJson.encodeToString(
            kotlinx.serialization.builtins.MapSerializer(
                String.serializer(), Boolean.serializer(),
            ),
            expanded.toMap(),
        )
        UserStore.prefs.edit().putString(PROGRESS_KEY, encoded).apply()
    }

    // Keyed on lessonId, so a different id reruns the resolve, the chapter fetch and the restore.
    LaunchedEffect(lessonId) {
        val resolvedLessonId = lessonId ?: resolveSyllableLessonId("拼读练习")
        if (resolvedLessonId == null) {
            loading = false
            ToastCenter.show("获取课程列表失败")
            return@LaunchedEffect
        }
        val list = runCatching { CourseService.chapterList(resolvedLessonId) }.getOrNull()
        // A failed fetch leaves chapters empty, so the left list stays blank and the second effect
        // finds no chapter.
        if (list != null) chapters = list else ToastCenter.show("获取课程列表失败")

        // Restoring happens after the chapter request returns, and putAll merges over keys already
        // toggled in the meantime; unreadable JSON is dropped and the map is left as it was.
        val saved = UserStore.prefs.getString(PROGRESS_KEY, null)
        if (saved != null) {
            runCatching {
                syllableJson.decodeFromString<Map<String, Boolean>>(saved)
            }.getOrNull()?.let { expanded.putAll(it) }
        }
    }

    // Restarts whenever chapters or selectedIndex changes, cancelling any detail request still
    // running for the previous pick.
    LaunchedEffect(chapters, selectedIndex) {
        // On the first pass chapters is still empty, so this clears loading and returns; the
        // effect runs again once the first effect assigns the list.
        val chapter = chapters.getOrNull(selectedIndex) ?: run {
            loading = false
            return@LaunchedEffect
        }
        loading = true
        val detail = runCatching {
            CourseService.lessonDetail(chapter.lessonId, chapter.chapterId)
        }.getOrNull()
        val payloadText = detail?.text
        val payload = payloadText?.let {
            runCatching {
                syllableJson.decodeFromString<SyllablePayload>(it)
            }.getOrNull()
        }
        // payload is null when the request throws, the detail has no text, or the JSON does not
        // decode; groups then keep their previous value.
        if (payload == null) {
            loading = false
            ToastCenter.show("获取课程信息失败")
            return@LaunchedEffect
        }
        // String keys sort lexicographically, so keys "b", "a", "c" display as a, b, c regardless
        // of the payload's order.
        groups = payload.entries
            .sortedBy { it.key }
            .map { SyllableGroup(it.key, it.value) }
        loading = false
    }

    // Any non-null row id starts the loop, and a change of id or a return to null cancels it
    // through the effect restart.
    LaunchedEffect(playingRowId) {
        if (playingRowId == null) {
            playFrame = 0
            return@LaunchedEffect
        }
        while (isActive) {
            delay(300)
            // Cycles 0, 1, 2, 0 every 300 ms; SyllableRowView uses the value to choose one of
            // three frame images.
            playFrame = (playFrame + 1) % 3
        }
    }

    // Stops playback when the screen leaves composition, so audio does not keep playing after
    // navigating back.
    DisposableEffect(Unit) {
        onDispose { AudioPlayer.stop() }
    }

    Column(Modifier.fillMaxSize().background(DZ.bg)) {
        DZNavBar(title = "全部音节拼读", onBack = { AppRouter.pop() })
        Row(Modifier.fillMaxSize()) {
            // 左侧课程列表
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .width(88.dp)
                    .fillMaxHeight()
                    .background(Color.White),
            ) {
                // Each item selects its chapter on tap; the highlight follows selectedIndex.
                itemsIndexed(chapters) { i, ch ->
                    val active = i == selectedIndex
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier
                            .padding(horizontal = 8.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (active) hexColor("#EFF8F0") else Color.Transparent)
                            .clickableNoRipple {
                                selectedIndex = i
                                // Clearing the playing row stops the frame animation and the row
                                // highlight when the chapter changes.
                                playingRowId = null
                                scope.launch {
                                    // Scrolls to the item before the tapped one so the previous
                                    // chapter stays in view; for index 0 coerceAtLeast keeps the
                                    // target at 0.
                                    listState.animateScrollToItem(
                                        (i - 1).coerceAtLeast(0),
                                    )
                                }
                            }
                            .padding(horizontal = 4.dp, vertical = 12.dp),
                    ) {
                        // Numerals become Chinese words and a line break is put before each 课, so
                        // "第12课" renders as "第十二" over "课" in the narrow 88 dp column.
                        Text(
                            chineseNumerals(ch.chapterChinese).replace("课", "\n课"),
                            color = if (active) syllableGreen else hexColor("#8B8B91"),
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }

            Box(Modifier.width(1.dp).fillMaxHeight().background(DZ.divider))

            // The spinner covers the whole right pane while a chapter's detail is being fetched.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                    CircularProgressIndicator(
                        color = syllableBrand,
                        modifier = Modifier.padding(top = 60.dp),
                    )
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    groups.forEach { group ->
                        val isExpanded = expanded[group.key] == true
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            SyllableGroupHeader(
                                title = group.key,
                                expanded = isExpanded,
                                onClick = {
                                    expanded[group.key] = !isExpanded
                                    saveExpandedMap()
                                },
                            )
                            // Rows of a collapsed group are not composed at all.
                            if (isExpanded) {
                                group.rows.forEach { row ->
                                    val isPlayingRow = playingRowId == row.id
                                    // Tapping a row marks it playing before the audio starts, so
                                    // the highlight and animation appear at once.
                                    SyllableRowView(
                                        row = row,
                                        groupKey = group.key,
                                        playing = isPlayingRow,
                                        frame = playFrame,
                                        onClick = {
                                            playingRowId = row.id
                                            // 按 row.audio 依次播放
                                            val urls = row.audio.map { it + ".mp3" }
                                            AudioPlayer.playSequence(
                                                urls,
                                                cdnPrefix = "https://assets.example/audio/mp3/",
                                            ) {
                                                // Clears the state only if this row is still the one
                                                // marked playing, so a callback that arrives after
                                                // another row was tapped leaves that newer row
                                                // highlighted.
                                                if (playingRowId == row.id) playingRowId = null
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the group title with an arrow that animates over 300 ms from 0° to 90° when expanded and
 * back when collapsed.
 */
@Composable
private fun SyllableGroupHeader(title: String, expanded: Boolean, onClick: () -> Unit) {
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        animationSpec = tween(300),
        label = "syllable-arrow",
    )
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickableNoRipple(onClick)
            .padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
        Text(title, color = DZ.text01, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(androidx.compose.foundation.shape.CircleShape)
                .background(hexColor("#F5F5F7")),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.cdn_l_next),
                contentDescription = null,
                modifier = Modifier.size(16.dp).rotate(rotation),
            )
        }
    }
}

/**
 * Renders one syllable line as group key, toned syllable and example texts, and swaps the static
 * play icon for the animated frame image while playing.
 */
@Composable
private fun SyllableRowView(
    row: SyllableRow,
    groupKey: String,
    playing: Boolean,
    frame: Int,
    onClick: () -> Unit,
) {
    // 把 row.tone 中的 "tone" 换成分组 key，再转成带声调的拼音
    val tonedInitial = remember(row.tone, groupKey) {
        // Inside remember keyed on row.tone and groupKey, so the replacement and conversion rerun
        // only when either input changes.
        val tone = row.tone.replace("tone", groupKey)
        PinyinData.numericToToneMark(tone)
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (playing) hexColor("#F1FBF3") else Color.White)
            .then(
                if (playing)
                    Modifier.border(1.dp, syllableGreen, RoundedCornerShape(16.dp))
                else Modifier,
            )
            .clickableNoRipple(onClick)
            .padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(androidx.compose.foundation.shape.CircleShape)
                .background(hexColor("#F5F5F7")),
            contentAlignment = Alignment.Center,
        ) {
            if (playing) {
                // frame comes from the parent's 300 ms loop, so the image model changes on each
                // tick and cycles through three images.
                AsyncImage(
                    model = "https://assets.example/mobile-app/assets/mp/svgs/play$frame.svg",
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.cdn_s_play_icon),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
        // Example texts are joined with a full-width comma between them.
        Text(
            text = "${groupKey} → ${tonedInitial} → ${row.text.joinToString("，")}",
            color = if (playing) hexColor("#34C759") else DZ.text01,
            fontSize = 17.sp,
            fontWeight = if (playing) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** 章节名里的阿拉伯数字写成中文数字（1–99）："第12课" → "第十二课"。 */
private fun chineseNumerals(s: String): String = Regex("\\d+").replace(s) { m ->
    val n = m.value.toIntOrNull() ?: return@replace m.value
    val digits = "零一二三四五六七八九"
    // The ones part is empty when the units digit is zero, so 20 gives "二十" instead of "二十零".
    val ones = if (n % 10 > 0) digits[n % 10].toString() else ""
    when {
        // Covers 0 to 9 directly, so "0" becomes "零".
        n < 10 -> digits[n].toString()
        // Tens from 10 to 19 drop a leading 一: 12 gives "十二" and 10 gives "十".
        n < 20 -> "十$ones"
        // Higher tens take their digit word: 45 gives "四十五" and 90 gives "九十"; 100 and above stay
        // as digits.
        n < 100 -> "${digits[n / 10]}十$ones"
        else -> m.value
    }
}
