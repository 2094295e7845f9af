/*
 * Shows one typing-practice session as a Compose screen driven by a single PracticeEngine, which
 * is created for the route params and loads its lesson when first composed. The top-level
 * composable picks one full-screen state: the lesson feedback report, the speed-test result, or
 * the main practice layout. The VIP modal sits above whichever state is shown. The main layout
 * stacks a nav bar and a progress bar over one of three things: a loading or failure box, a
 * keyboard-typing view, or a toolbar with a lesson area and its start and pause overlays. The
 * lesson area picks its body view from the engine's lesson-type flags.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.app.AppTab
import com.jalvalor.dazi_app.app.PracticeRouteParams
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.ui.BackArrow
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import com.jalvalor.dazi_app.features.vip.VipBottomModal

import kotlinx.coroutines.launch

@Composable
fun PracticeScreen(params: PracticeRouteParams) {
    // Keyed on params, so new route params build a fresh engine with fresh state, while
    // recompositions with the same params reuse the existing one.
    val engine = remember(params) { PracticeEngine(params) }
    val scope = rememberCoroutineScope()
    
    // 键盘控制以隐藏键盘
    val keyboardController = LocalSoftwareKeyboardController.current
    // Runs once per engine instance; the null check skips load() when the engine already holds a
    // lesson.
    LaunchedEffect(engine) {
        if (engine.lesson == null) engine.load()
    }

    // 注入键盘隐藏逻辑
    LaunchedEffect(engine, keyboardController) {
        // Reinstalls the callback whenever the keyboard controller instance changes, so the engine
        // always hides through the current controller; with no controller the callback does
        // nothing.
        engine.hideKeyboard = { keyboardController?.hide() }
    }

    // Only sessions whose from is "pinyin" switch the selected tab, to PINYIN, before the session
    // is set to null; any other origin leaves selectedTab unchanged.
    fun close() {
        if (engine.from == "pinyin") {
            AppRouter.selectedTab = AppTab.PINYIN
        }
        AppRouter.practiceSession = null
    }

    // Unlike close(), this always lands on the typing tab's home page, whatever the session's origin.
    fun backToHomeTab() {
        AppRouter.selectedTab = AppTab.TYPING
        AppRouter.typingStack.clear()
        AppRouter.practiceSession = null
    }

    // Android back key logic
    BackHandler {
        // While this screen is composed, the system back key is routed to close() instead of the
        // default back behaviour.
        close()
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // Width must strictly exceed height, so a square box counts as portrait; this flag only
        // changes the nav bar height, 40dp versus 44dp.
        val isLandscape = maxWidth > maxHeight

    // 成绩单显示时，整个页面切换为成绩单界面（隐藏页头和统计栏）
    val feedback = engine.feedback
    // Feedback is checked before showTestFeedback, so if both are set the lesson report wins; it
    // is read into a local first so the null check smart-casts.
    if (feedback != null) {
        PracticeFeedbackScreen(
            feedback = feedback,
            onRestart = { scope.launch { retrySameLessonAction(engine) } },
            onNextLesson = { scope.launch { goToNextLessonAction(engine, feedback) } },
            onBack = { close() }
        )
    } else if (engine.showTestFeedback) {
        val lesson = engine.lesson
        TestFeedbackView(
            title = "完成速度测试",
            statistics = engine.statistics,
            config = TestFeedbackConfig(
                maxDuration = (lesson?.maxDuration ?: 0.0).takeIf { it > 0 } ?: 600.0,
                minAccuracy = lesson?.minAccuracy ?: 0.0,
                minSpeed = lesson?.minSpeed ?: 0.0
            ),
            points = engine.pointsAwarded,
            totalPoints = engine.totalPoints,
            continueText = "返回首页",
            showRetry = false,
            onContinue = { backToHomeTab() },
            onBack = { backToHomeTab() }
        )
    } else {
        // Passes the local close() by reference, so the nav bar back arrow behaves like the system
        // back key.
        MainContent(engine, isLandscape, ::close)
    }

        // VIP 弹窗
        VipBottomModal(
            show = engine.showVipModal,
            onDismiss = { engine.showVipModal = false },
            onPaySuccess = { engine.showVipModal = false }
        )
    }
}

// ── 主内容 ─────────────────────────────────────────────────────────────────────────

@Composable
private fun MainContent(engine: PracticeEngine, isLandscape: Boolean, onBack: ()-> Unit) {

    Column(modifier = Modifier.fillMaxSize()) {

        // ── 顶部导航栏 ─────────────────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(if (isLandscape) 40.dp else 44.dp)
        ) {
            Box(
                contentAlignment  = Alignment.Center,
                modifier          = Modifier.align(Alignment.CenterStart)
                    .size(44.dp).clickableNoRipple(onBack)
            ) {
                BackArrow(DZ.text01)
            }
            Text(
                text       = engine.navTitle,
                color      = DZ.text01,
                fontSize   = 17.sp,
                fontWeight = FontWeight.Medium,
                maxLines   = 1,
                modifier   = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 60.dp)
            )
        }

        // ── 进度条 ─────────────────────────────────────────────────────────────────
        Box(Modifier.fillMaxWidth().height(6.dp).background(DZ.gray100)) {
            // Progress is treated as a percentage: a progress of 45 fills 0.45 of the bar's width.
            Box(Modifier.fillMaxWidth(engine.progress / 100f).fillMaxHeight().background(PUI.green3))
        }

        // ── Loading / 课程正文 ─────────────────────────────────────────────────────
        if (engine.lesson == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (engine.loadFailed) {
                    Text("获取课程信息失败", color = DZ.text03, fontSize = 14.sp)
                } else {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = DZ.primary, strokeWidth = 2.5.dp)
                }
            }
        } else if (engine.isKeyboardTyping) {
            // Keyboard-typing mode replaces the toolbar, lesson area and both overlays with its
            // own view.
            KeyboardTypingView(engine)
        } else {
            // ── 工具栏行 ───────────────────────────────────────────────────────────
            ToolbarRow(engine)

        // ── 练习区域 ───────────────────────────────────────────────────────────
            LessonArea(engine)
        }
    }
}

// ── 工具栏 ────────────────────────────────────────────────────────────────────────

@Composable
private fun ToolbarRow(engine: PracticeEngine) {
    // Local to this composable, so the menu's open state is not kept in the engine and resets when
    // the toolbar leaves composition.
    var menuExpanded by remember { mutableStateOf(false) }
    Row(
        modifier          = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 左侧图标组
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment     = Alignment.CenterVertically
        ) {
            // The settings menu is only offered for vocabulary lessons; the refresh and pause
            // buttons show for every lesson type that reaches this toolbar.
            if (engine.isVocabulary) {
                Box(contentAlignment = Alignment.TopStart) {
                    PracticeIconButton("p-more.svg") { menuExpanded = true }
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false }
                    ) {
                        DropdownMenuItem(
                            text = { ReadingOffLabel() },
                            onClick = {
                                VocabularySettings.readingOff = !VocabularySettings.readingOff
                                if (VocabularySettings.readingOff) AudioPlayer.stop()
                                menuExpanded = false
                            }
                        )
                        DropdownMenuItem(
                            text = { LoopLabel() },
                            onClick = {
                                VocabularySettings.loopPronunciation = !VocabularySettings.loopPronunciation
                                AudioPlayer.setLoop(VocabularySettings.loopPronunciation)
                                menuExpanded = false
                            }
                        )
                        DropdownMenuItem(
                            text = { PhoneticOffLabel() },
                            onClick = {
                                VocabularySettings.phoneticOff = !VocabularySettings.phoneticOff
                                menuExpanded = false
                            }
                        )
                    }
                }
            }
            PracticeIconButton("p-refresh.svg") { engine.refreshLesson() }
            // The icon shows the action a tap will take: continue while paused, pause otherwise.
            PracticeIconButton(if (engine.isPaused) "p-continue.svg" else "p-pause.svg") { engine.togglePause() }
        }

        // The weighted spacer takes up the leftover width, pushing the stats group to the right
        // edge.
        Spacer(Modifier.weight(1f))

        // 右侧统计
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment     = Alignment.Top
        ) {
            // The stats are read from engine.statistics on each recomposition, so they refresh
            // whenever that state changes.
            PracticeStatItem("p-speed.svg",    "速度", "${engine.statistics.speed}字/分")
            PracticeStatItem("p-accuracy.svg", "正确率", "${engine.statistics.accuracy}%")
            PracticeStatItem("p-time.svg",     "用时", "${engine.statistics.duration}秒")
        }
    }
}

// ── 练习区域（含遮罩） ─────────────────────────────────────────────────────────────

@Composable
private fun LessonArea(engine: PracticeEngine) {
    Box(modifier = Modifier.fillMaxSize().padding(top = 8.dp)) {
        // 顶部分割线
        Box(Modifier.fillMaxWidth().height(1.dp).background(DZ.gray200).zIndex(1f))

        LessonBody(engine)

        // 开始练习遮罩
        if (!engine.isStarted) {
            // At zIndex 1001 with an opaque white background, this covers the lesson, the divider
            // and the pause overlay (100) until the practice starts; the tap and the Enter key
            // both call startPractice.
            Box(
                Modifier.fillMaxSize().background(Color.White).zIndex(1001f),
                contentAlignment = Alignment.Center
            ) {
                PracticeStartButton(
                    text = "立即开始",
                    onClick = { engine.startPractice() }
                )
                KeyShortcutCapture(
                    onEnter = { engine.startPractice() }
                )
            }
        }

        // 暂停遮罩
        if (engine.isPaused) {
            // Drawn above the lesson body but below the start overlay, so a session that is paused
            // but not yet started still shows only the start button.
            Box(Modifier.fillMaxSize().zIndex(100f)) {
                PracticePauseOverlay(onContinue = { engine.togglePause() })
            }
        }
    }
}

// ── 课程正文区 ───────────────────────────────────────────────────────────────────

@Composable
private fun LessonBody(engine: PracticeEngine) {

    // The branches are tested in order and the first true flag wins, so pinyin takes precedence
    // over hanzi, English and vocabulary if more than one is set.
    when {
        // 拼音：输入什么打出来什么
        engine.isPinyin -> LessonPinyinView(engine)

        // 汉字课程：输入拼音 → 显示汉字
        engine.isHanzi -> LessonChineseView(engine)

        // 英文课程：输入什么打出来什么
        engine.isEnglish -> LessonEnglishView(engine)

        // 词汇课程：词库式
        engine.isVocabulary -> LessonVocabularyView(engine)

        else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("暂不支持的课程类型", color = DZ.text03, fontSize = 14.sp)
        }
    }
}
