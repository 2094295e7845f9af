/*
 * Drives the typing tab's screens under Robolectric by their visible text, each test running
 * between TabTests.reset and TabTests.close. A tap is judged by the state it leaves in AppRouter
 * (typingStack, practiceSession, showLogin) or in ToastCenter. Routes are not rendered here, so
 * the next screen is shown by hand with setContent. Results come from calling CourseService
 * directly, and clearing practiceSession or showLogin is what makes the screens reload them.
 */
package com.jalvalor.dazi_app.features.typing

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.jalvalor.dazi_app.app.AppRoute
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.app.PracticeRouteParams
import com.jalvalor.dazi_app.core.service.CourseService
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.features.TabTests
import com.jalvalor.dazi_app.features.TabTests.waitFor
import com.jalvalor.dazi_app.features.course.LessonListScreen
import com.jalvalor.dazi_app.features.speedtest.SpeedTestScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The typing tab: catalogue, a package's lessons, practice entry, and the speed test feeding the header. */
@RunWith(RobolectricTestRunner::class)
class TypingTabTest {
    @Before
    fun setUp() = TabTests.reset()

    @After
    fun tearDown() = TabTests.close()

    @Test
    fun catalogueOpensAPackageWhoseLessonsOpenPracticeAndShowTheResult() {
        TabTests.signIn("13966100001")
        val ui = TabTests.show { TypingHomeScreen() }
        ui.waitFor("古诗文")
        assertTrue(ui.has("指法练习") && ui.has("英语单词"))
        assertTrue(ui.tap("古诗文"))
        // Opening a package pushes just one LessonList route, carrying the package's id and name.
        // toList compares the whole stack, so any extra route fails the check.
        assertEquals(listOf(AppRoute.LessonList("10", "古诗文")), AppRouter.typingStack.toList())

        (ui.activity as ComponentActivity).setContent { LessonListScreen("10", "古诗文") }
        ui.waitFor("登鹳雀楼")
        assertTrue(ui.has("静夜思") && ui.has("春晓"))
        ui.tap("登鹳雀楼") // a VIP lesson, locked for this user
        // A locked lesson starts no practice; the tap yields only the lock toast.
        assertNull(AppRouter.practiceSession)
        assertEquals("该课程已锁定", ToastCenter.current?.message)
        ui.tap("春晓")
        // Data-class equality covers every field. Practice from a package carries categoryId and
        // packageName, while the speed-test routes below carry from and speedTestType instead.
        assertEquals(PracticeRouteParams("100102", categoryId = "10", packageName = "古诗文", lessonTitle = "春晓"), AppRouter.practiceSession)
        ui.idle(200)
        // An empty text for lesson 100102 stands in for a finished practice, and the list should
        // then read 0% accuracy and one lesson practised.
        runBlocking { CourseService.submitLesson("100102", "") }
        AppRouter.practiceSession = null // practice closes: the list reloads with the result
        ui.waitFor("正确率 0%")
        assertTrue(ui.has("已练习 1 课"))
    }

    @Test
    fun unknownPackageShowsNoLessonsAndTheLoadError() {
        // This uses the same id as 古诗文 but a different name, and no lessons show, so what loads
        // depends on the name too.
        val ui = TabTests.show { LessonListScreen("10", "无此课程包") }
        ui.waitFor("暂无课程")
        // The server's own message shows first; the screen's comes after it.
        assertTrue(ui.waitUntil(3000) { ToastCenter.current?.message == "加载失败，请重试" })
    }

    @Test
    fun speedTestResultReachesTheHeaderAndTheTestList() {
        val ui = TabTests.show { TypingHomeScreen() }
        ui.waitFor("中文: 0.0字/分")
        ui.tap("速度测试") // signed out: the login sheet instead of the route
        assertTrue(AppRouter.showLogin)
        assertTrue(AppRouter.typingStack.isEmpty())

        TabTests.signIn("13966100002")
        runBlocking {
            // The last argument picks the speed it feeds: 1 gives the 中文 figure and 0 the 英文 one,
            // as the routes below pair speedTestType 1 and 0. The header keeps one decimal (58.26
            // shows as 58.3, 120.0 as 120.0), while the test list shows 58.3 but 120, and shows
            // 97.46 accuracy as 97.5%.
            CourseService.speedTestSubmit("300101", 97.46, 58.26, 60.0, 1)
            CourseService.speedTestSubmit("300201", 99.0, 120.0, 60.0, 0)
        }
        AppRouter.showLogin = false // the sheet closes: the home refreshes the user
        ui.waitFor("中文: 58.3字/分")
        assertTrue(ui.has("英文: 120.0字/分"))
        ui.tap("速度测试")
        assertEquals(listOf(AppRoute.SpeedTest), AppRouter.typingStack.toList())

        (ui.activity as ComponentActivity).setContent { SpeedTestScreen() }
        ui.waitFor("58.3字/分钟")
        assertTrue(ui.has("正确率 97.5%"))
        ui.tap("春（节选）")
        assertEquals(PracticeRouteParams("300102", from = "speed-test", speedTestType = 1, lessonTitle = "春（节选）"), AppRouter.practiceSession)
        // It is cleared here so that the locked-lesson check below can see that no new session was
        // set.
        AppRouter.practiceSession = null
        ui.tap("英文速度测试")
        ui.waitFor("120字/分钟")
        ui.tap("The Lion and the Mouse") // locked
        assertNull(AppRouter.practiceSession)
        ui.tap("The Fox and the Grapes")
        assertEquals(PracticeRouteParams("300201", from = "speed-test", speedTestType = 0, lessonTitle = "The Fox and the Grapes"), AppRouter.practiceSession)
    }
}
