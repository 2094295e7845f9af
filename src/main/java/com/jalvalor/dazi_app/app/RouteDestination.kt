/*
 * Turns navigation state into screens: TabHome picks the root screen for a tab, and
 * RouteDestination picks the screen for a single route taken from a tab stack. Both are stateless
 * composables that only branch on their argument and call exactly one screen, so which of the two
 * to show, and for which route, is left to the caller. Routes that carry data, such as lessonId,
 * type, url and title, or categoryId and packageName, pass those fields unchanged to their screen.
 * Routes without fields open screens that take no arguments.
 */
package com.jalvalor.dazi_app.app

import androidx.compose.runtime.Composable
import com.jalvalor.dazi_app.features.course.LessonListScreen
import com.jalvalor.dazi_app.features.login.LoginWebviewScreen
import com.jalvalor.dazi_app.features.mine.MineAboutScreen
import com.jalvalor.dazi_app.features.mine.MineContactScreen
import com.jalvalor.dazi_app.features.mine.MineHomeScreen
import com.jalvalor.dazi_app.features.mine.MinePCScreen
import com.jalvalor.dazi_app.features.mine.MineRecordScreen
import com.jalvalor.dazi_app.features.mine.MineSettingScreen
import com.jalvalor.dazi_app.features.mine.NicknameSettingScreen
import com.jalvalor.dazi_app.features.mine.PhoneSettingScreen
import com.jalvalor.dazi_app.features.mine.VipOrderScreen
import com.jalvalor.dazi_app.features.mine.VipScreen
import com.jalvalor.dazi_app.features.pinyin.PinyinHomeScreen
import com.jalvalor.dazi_app.features.pk.PKContestScreen
import com.jalvalor.dazi_app.features.pk.PKDetailScreen
import com.jalvalor.dazi_app.features.pk.PKHomeScreen
import com.jalvalor.dazi_app.features.pk.PKWaitingScreen
import com.jalvalor.dazi_app.features.practice.PinyinMatchScreen
import com.jalvalor.dazi_app.features.practice.PinyinReaderScreen
import com.jalvalor.dazi_app.features.practice.PinyinSyllableScreen
import com.jalvalor.dazi_app.features.practice.PinyinWriterScreen
import com.jalvalor.dazi_app.features.practice.PracticeFeedbackScreen
import com.jalvalor.dazi_app.features.rank.RankCalendarScreen
import com.jalvalor.dazi_app.features.rank.RankDetailScreen
import com.jalvalor.dazi_app.features.rank.RankHomeScreen
import com.jalvalor.dazi_app.features.rank.RankHonorScreen
import com.jalvalor.dazi_app.features.rank.RankRuleScreen
import com.jalvalor.dazi_app.features.speedtest.SpeedTestScreen
import com.jalvalor.dazi_app.features.typing.TypingHomeScreen

/** Tab 根布局（各 Tab 的首页）。 */
@Composable
fun TabHome(tab: AppTab) {
    // The when covers every AppTab value with no else branch, so adding a tab means adding its
    // home screen here. For example, TYPING shows TypingHomeScreen, and that is also the tab
    // relaunchToTypingHome returns to.
    when (tab) {
        AppTab.TYPING -> TypingHomeScreen()
        AppTab.PINYIN -> PinyinHomeScreen()
        AppTab.RANK -> RankHomeScreen()
        AppTab.MINE -> MineHomeScreen()
    }
}

/** 路由 → 目标页面。 */
@Composable
fun RouteDestination(route: AppRoute) {
    // Matches on the route's type with is checks, so each branch can read that route's own fields,
    // as RankDetail does with route.type. There is no else branch: a route type with no branch
    // here opens no screen.
    when (route) {
        is AppRoute.SpeedTest -> SpeedTestScreen()
        is AppRoute.RankCalendar -> RankCalendarScreen()
        is AppRoute.RankDetail -> RankDetailScreen(route.type)
        is AppRoute.RankHonor -> RankHonorScreen()
        is AppRoute.RankRule -> RankRuleScreen()
        is AppRoute.PKHome -> PKHomeScreen()
        is AppRoute.PKContest -> PKContestScreen(route.type)
        is AppRoute.PKWaiting -> PKWaitingScreen(route.type)
        is AppRoute.PKDetail -> PKDetailScreen()
        is AppRoute.LoginWebview -> LoginWebviewScreen(route.url, route.title)
        is AppRoute.MinePC -> MinePCScreen()
        is AppRoute.MineRecord -> MineRecordScreen()
        is AppRoute.MineSetting -> MineSettingScreen()
        is AppRoute.MineAbout -> MineAboutScreen()
        is AppRoute.MineContact -> MineContactScreen()
        is AppRoute.NicknameSetting -> NicknameSettingScreen()
        is AppRoute.PhoneSetting -> PhoneSettingScreen()
        is AppRoute.Vip -> VipScreen()
        is AppRoute.VipOrder -> VipOrderScreen()
        // 带 categoryId / packageName 进入对应课程列表。
        is AppRoute.LessonList -> LessonListScreen(route.categoryId, route.packageName)
        // 拼音练习页按 lessonId 打开。
        is AppRoute.PinyinReader -> PinyinReaderScreen(route.lessonId)
        is AppRoute.PinyinSyllable -> PinyinSyllableScreen(route.lessonId)
        is AppRoute.PinyinWriter -> PinyinWriterScreen(route.lessonId)
        is AppRoute.PinyinMatch -> PinyinMatchScreen(route.lessonId)
        is AppRoute.PracticeFeedback -> PracticeFeedbackScreen()
    }
}
