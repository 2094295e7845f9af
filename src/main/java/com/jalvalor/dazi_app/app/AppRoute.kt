/*
 * Defines the closed set of screens the app can navigate to. Screens without inputs are singleton
 * data objects, while screens needing arguments are data classes, so two routes with equal
 * arguments compare equal. Because the interface is sealed, a `when` over it can be exhaustive.
 */
package com.jalvalor.dazi_app.app

sealed interface AppRoute {
    data object PKDetail : AppRoute
    data class PKContest(val type: Int) : AppRoute
    data class PKWaiting(val type: Int) : AppRoute
    /**
     * Both values are nullable but have no defaults, so callers must pass each one, even if only
     * null.
     */
    data class LessonList(val categoryId: String?, val packageName: String?) : AppRoute
    /**
     * lessonId defaults to null, so PinyinMatch() with no argument is a valid route; the three
     * Pinyin routes below follow the same pattern.
     */
    data class PinyinMatch(val lessonId: String? = null) : AppRoute
    data class PinyinReader(val lessonId: String? = null) : AppRoute
    data class PinyinWriter(val lessonId: String? = null) : AppRoute
    data class PinyinSyllable(val lessonId: String? = null) : AppRoute
    data object PKHome : AppRoute
    data object PracticeFeedback : AppRoute
    data object SpeedTest : AppRoute
    data object MinePC : AppRoute
    data object RankRule : AppRoute
    data object RankCalendar : AppRoute
    data object RankHonor : AppRoute
    data class RankDetail(val type: String) : AppRoute
    data class LoginWebview(val url: String, val title: String) : AppRoute
    data object MineAbout : AppRoute
    data object MineContact : AppRoute
    data object MineSetting : AppRoute
    data object MineRecord : AppRoute
    data object PhoneSetting : AppRoute
    data object NicknameSetting : AppRoute
    data object Vip : AppRoute
    data object VipOrder : AppRoute
}
