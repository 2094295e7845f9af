/*
 * Shows the speed-test screen. On first composition it fetches a course list once, then lets the
 * user switch between two language tabs that pick the first or second course from that list and
 * list its lessons. All state is three remembered values: the fetched list, a loading flag and the
 * language choice. The tab choice decides both which course is shown and the speedTestType sent
 * when a lesson opens. LanguageTab and SpeedTestLessonRow draw only from their parameters and
 * report taps back through onClick.
 */
package com.jalvalor.dazi_app.features.speedtest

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.R
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.app.PracticeRouteParams
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.service.CourseService
import com.jalvalor.dazi_app.core.ui.DZNavBar
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.features.course.formatNumber
import com.jalvalor.dazi_app.features.course.pressable

@Composable
fun SpeedTestScreen() {
    // Null until the fetch succeeds and left null on failure, so a failed load ends in the
    // empty-content message rather than an error view.
    val courseList = remember { mutableStateOf<CourseService.CourseList?>(null) }
    // Starts true so the first frame shows the loading text instead of flashing the empty message
    // before the effect has run.
    val loading = remember { mutableStateOf(true) }
    // Plain remember, not a saved state, so the choice goes back to Chinese whenever this
    // composable re-enters composition or the activity is recreated.
    val isChinese = remember { mutableStateOf(true) } // tab 0=中文, 1=英文

    // Keyed on Unit, so the request runs once per entry into composition and not on tab switches;
    // both tabs read from the same fetched list.
    LaunchedEffect(Unit) {
        loading.value = true
        // runCatching turns any thrown error into a toast; the flag below is cleared after either
        // outcome, so loading cannot stay on after a failure.
        runCatching { CourseService.courseSpeedTest() }
            .onSuccess { courseList.value = it }
            .onFailure { ToastCenter.show("加载失败，请重试") }
        loading.value = false
    }

    // getOrNull keeps a short list from throwing. For example, a response with one course gives
    // the Chinese tab index 0 and leaves the English tab with null, which shows the empty message.
    val currentCourse = courseList.value?.courses?.getOrNull(if (isChinese.value) 0 else 1)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(hexColor("#F7F7F7")),
    ) {
        DZNavBar(title = "速度测试", onBack = { AppRouter.pop() }, backgroundColor = Color.Transparent)

        // 语言 Tab
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            LanguageTab(
                icon = R.drawable.cdn_t_chinese,
                label = "中文速度测试",
                selected = isChinese.value,
                modifier = Modifier.weight(1f),
                onClick = { isChinese.value = true },
            )
            LanguageTab(
                icon = R.drawable.cdn_t_english,
                label = "英文速度测试",
                selected = !isChinese.value,
                modifier = Modifier.weight(1f),
                onClick = { isChinese.value = false },
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            // The branch order matters: loading is tested first because currentCourse is also null
            // while the request is in flight, and would otherwise show the empty message.
            when {
                loading.value -> {
                    Text(
                        "加载中...",
                        color = DZ.text02,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 32.dp),
                    )
                }
                // An empty lesson list is treated like a missing course. Past this branch
                // currentCourse is smart-cast to non-null for the else branch.
                currentCourse == null || currentCourse.lessons.isEmpty() -> {
                    Text(
                        "暂无测试内容",
                        color = DZ.text02,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 32.dp),
                    )
                }
                else -> {
                    Text(
                        text = currentCourse.courseTitle,
                        color = DZ.text01,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))
                    // A 12dp spacer follows every row, including the last, so the list ends with
                    // that gap plus the 16dp spacer below.
                    currentCourse.lessons.forEach { lesson ->
                        SpeedTestLessonRow(
                            lesson = lesson,
                            onClick = {
                                if (lesson.isLocked) {
                                    // Locked rows still receive taps, because the row stays
                                    // pressable; they only get this toast and never navigate.
                                    ToastCenter.show("该课程已锁定")
                                } else {
                                    // speedTestType sends 1 for Chinese and 0 for English. This is the
                                    // reverse of the course index used by currentCourse, so keep
                                    // the two mappings in sync by hand.
                                    AppRouter.openPractice(
                                        PracticeRouteParams(
                                            lessonId = lesson.lessonId,
                                            from = "speed-test",
                                            speedTestType = if (isChinese.value) 1 else 0,
                                            lessonTitle = lesson.lessonTitle,
                                        ),
                                    )
                                }
                            },
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Sized by the navigation bar inset, so the last row can scroll clear of the system
            // bar.
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

@Composable
private fun LanguageTab(
    icon: Int,
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The Box stacks the icon-and-label row with the optional indicator bar, so the bar can sit
    // over the bottom edge without adding height.
    Box(
        modifier = modifier
            .pressable(0.98f, onClick)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
            )
            // The selected tab is marked three ways: darker text colour, bold weight and the bar
            // below. The unselected tab uses the lighter text04 colour and normal weight.
            Text(
                text = label,
                color = if (selected) DZ.text else DZ.text04,
                fontSize = 16.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )
        }
        // 底部选中指示条
        if (selected) {
            // Drawn after the Row, so it sits on top of it at the bottom. Padding applied before
            // fillMaxWidth insets the bar 10dp from each side of the tab.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 10.dp)
                    .fillMaxWidth()
                    .height(2.dp)
                    .clip(RoundedCornerShape(1.dp))
                    .background(DZ.primary),
            )
        }
    }
}

@Composable
private fun SpeedTestLessonRow(lesson: CourseService.Lesson, onClick: () -> Unit) {
    // status == 1 时显示速度和正确率
    val hasTested = lesson.status == 1
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (lesson.isLocked) 0.5f else 1f)
            .pressable(0.98f, onClick)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(1.dp, hexColor("#f0f0f0"), RoundedCornerShape(16.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title column all the width left over, which pushes the lock icon,
        // the label and the chevron to the right end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = lesson.lessonTitle,
                color = DZ.text01,
                fontSize = 16.sp,
            )
            if (hasTested) {
                Spacer(Modifier.height(4.dp))
                // Speed and accuracy share one line and appear only for tested lessons; untested
                // lessons show only the title.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = "${formatNumber(lesson.speed)}字/分钟",
                        color = DZ.text02,
                        fontSize = 12.sp,
                    )
                    Text(
                        text = "正确率 ${formatNumber(lesson.accuracy)}%",
                        color = DZ.text02,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
        }
        // The lock icon is the only layout change for locked lessons besides the dimming, so
        // locked and open rows keep the same height.
        if (lesson.isLocked) {
            Image(
                painter = painterResource(R.drawable.cdn_l_lock),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        }
        Text(text = "测试", color = DZ.text02, fontSize = 16.sp)
        Text(text = "›", color = DZ.text02, fontSize = 18.sp)
    }
}
