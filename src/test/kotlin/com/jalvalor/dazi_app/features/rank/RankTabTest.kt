/*
 * Checks the rank tab after a real practice submit: RankHomeScreen's check-in counters and week
 * strip, the three lists built by loadRankHomeData, RankHonorScreen's up-vote rules and
 * RankCalendarScreen's marks. TabTests resets state before each test and closes the screen after
 * it, and signIn gives each test its own user. practise() submits a lesson through CourseService,
 * so the user has one practised day. A checked day is recognised by bold text, read from the day
 * label's text layout after forcing a measure and layout pass. Vote counts are compared both on
 * screen and through RankService.
 */
package com.jalvalor.dazi_app.features.rank

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.children
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.app.AppTab
import com.jalvalor.dazi_app.app.PracticeRouteParams
import com.jalvalor.dazi_app.core.service.CourseService
import com.jalvalor.dazi_app.core.service.RankService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.features.TabTests
import com.jalvalor.dazi_app.features.TabTests.waitFor
import com.jalvalor.dazi_app.host.UiDriver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rank tab: a practice shows in the check-in counters, week strip, lists and calendar; up-votes once a day. */
@RunWith(RobolectricTestRunner::class)
class RankTabTest {
    @Before
    fun setUp() = TabTests.reset()

    @After
    fun tearDown() = TabTests.close()

    /**
     * Submits the lesson directly, with no typing, which is enough to mark today as practised.
     */
    private fun practise() = runBlocking { CourseService.submitLesson("100101", "") }

    /** A checked day is drawn bold (and in a gold disc). Robolectric draws no frames, so lay the screen out first. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun UiDriver.bold(n: SemanticsNode): Boolean {
        // Measures and lays out each compose root found under the window, because a text layout
        // result exists only after layout.
        fun layOut(v: View): Unit = if (v is ViewRootForTest) v.measureAndLayoutForTest() else (v as? ViewGroup)?.children?.forEach(::layOut) ?: Unit
        layOut(activity.window.decorView)
        val out = mutableListOf<TextLayoutResult>()
        // The action fills the list; single() fails unless the node holds exactly one layout.
        n.config[SemanticsActions.GetTextLayoutResult].action!!(out)
        return out.single().layoutInput.style.fontWeight == FontWeight.Bold
    }

    /**
     * Needs an exact label, and first() throws if none matches.
     */
    private fun UiDriver.node(text: String) = nodes().first { label(it) == text }

    /** The first clickable node after [name]'s: the vote button of that honor row. */
    private fun UiDriver.voteOf(name: String) =
        nodes().dropWhile { label(it) != name }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }

    private fun UiDriver.vote(name: String) {
        voteOf(name).config[SemanticsActions.OnClick].action!!()
        // 300 ms lets the click's handling run before the caller checks toasts or labels.
        idle(300)
    }

    @Test
    fun practiceResultReachesCountersWeekStripAndLists() {
        TabTests.signIn("13966100101")
        val me = UserStore.userInfo.userId
        AppRouter.selectedTab = AppTab.RANK
        val ui = TabTests.show { RankHomeScreen() }
        ui.waitFor("本月打卡")
        ui.idle(1000)
        // Two counters read "0 天" before any practice.
        assertEquals(2, ui.texts().count { it == "0 天" })
        assertFalse(ui.bold(ui.node("今")))

        AppRouter.openPractice(PracticeRouteParams("100101"))
        ui.idle(200)
        practise()
        // Opening and then clearing the practice session mimics leaving a practice, which makes
        // the tab reload.
        AppRouter.practiceSession = null // practice closes: the tab reloads
        ui.waitFor("1 天")
        assertEquals(2, ui.texts().count { it == "1 天" })
        assertTrue(ui.has(" 2 · 青铜"))
        // Today's label turns bold once the day is checked.
        assertTrue(ui.bold(ui.node("今")))

        // Fresh state holders receive loadRankHomeData's results, so the lists can be read without
        // the screen.
        val n = List(4) { mutableIntStateOf(0) }
        val lists = List(3) { mutableStateOf(emptyList<RankRowItem>()) }
        runBlocking { loadRankHomeData(n[0], n[1], n[2], n[3], mutableStateOf(emptyList()), lists[0], lists[1], lists[2]) }
        val (today, score, pk) = lists.map { it.value }
        // The rank is taken from the user's own row, so only the id, nickname, score 2 and the
        // current flag are pinned.
        assertEquals(RankRowItem(me, today.single { it.id == me }.rank, UserStore.userInfo.nickname, "", score = 2, isCurrent = true),
            today.single { it.id == me })
        assertEquals(listOf(me), score.filter { it.isCurrent }.map { it.id })
        assertEquals(2, score.single { it.id == me }.score)
        // The score list is ranked 1 to n with no gaps and sorted by score, highest first.
        assertEquals((1..score.size).toList(), score.map { it.rank })
        assertEquals(score.sortedByDescending { it.score }, score)
        // Contest results come only from the PK game server; the list is the served one, in its order.
        val served = runBlocking { RankService.contestRankList(2) }
        assertEquals(served.topRanks.map { it.userId }, pk.map { it.id })
        assertTrue(pk.none { it.isCurrent })
    }

    @Test
    fun upVoteRaisesTheCountOncePerDayAndNeverForOneself() {
        TabTests.signIn("13966100102")
        practise()
        // Reads user 10001's up-votes afresh from RankService each time it is called.
        val votes = { runBlocking { RankService.rankList() }.rankList.first { it.userId == 10001 }.upVote }
        val before = votes()
        val ui = TabTests.show { RankHonorScreen() }
        ui.waitFor("测试用户甲")

        // Voting for oneself only shows a toast.
        ui.vote(UserStore.userInfo.nickname)
        assertEquals("不能给自己投票哦", ToastCenter.current?.message)
        ui.vote("测试用户甲")
        // The vote button's label is the vote count; it is polled because the new count arrives
        // asynchronously.
        assertTrue(ui.waitUntil { ui.label(ui.voteOf("测试用户甲")) == "${before + 1}" })
        assertEquals(before + 1, votes())

        val other = ui.label(ui.voteOf("测试用户乙"))
        // A second vote on the same day is refused even for a different user, and that user's
        // count stays the same.
        ui.vote("测试用户乙")
        assertEquals("今天已经投过票了哦", ToastCenter.current?.message)
        assertEquals(other, ui.label(ui.voteOf("测试用户乙")))
    }

    @Test
    fun calendarMarksTheDaysPractised() {
        TabTests.signIn("13966100103")
        practise()
        val ui = TabTests.show { RankCalendarScreen() }
        ui.waitFor("1 天")
        assertTrue(ui.bold(ui.node("今")))
        // No numbered day is bold, since the only practice was today, which is labelled 今.
        assertTrue(ui.nodes().filter { ui.label(it).toIntOrNull() != null }.none { ui.bold(it) })
    }
}
