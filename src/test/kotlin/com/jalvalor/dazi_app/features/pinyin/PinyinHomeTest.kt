/*
 * Shows PinyinHomeScreen while signed out and checks what each tap leaves in AppRouter. A locked
 * VIP lesson sets no practice session, and a free lesson sets one marked as coming from pinyin,
 * carrying its id and title. Each tool pushes one route onto pinyinStack that carries the tool's
 * first lesson id. TabTests.reset and close bracket each test so router state and queued Compose
 * work do not carry over.
 */
package com.jalvalor.dazi_app.features.pinyin

import com.jalvalor.dazi_app.app.AppRoute
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.app.AppTab
import com.jalvalor.dazi_app.app.PracticeRouteParams
import com.jalvalor.dazi_app.features.TabTests
import com.jalvalor.dazi_app.features.TabTests.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pinyin home: its lessons open practice from "pinyin"; each tool pushes its own route with its first lesson. */
@RunWith(RobolectricTestRunner::class)
class PinyinHomeTest {
    @Before
    fun setUp() = TabTests.reset()

    @After
    fun tearDown() = TabTests.close()

    @Test
    fun lessonsOpenPracticeAndToolsPushTheirRoutes() {
        AppRouter.selectedTab = AppTab.PINYIN
        val ui = TabTests.show { PinyinHomeScreen() }
        ui.waitFor("我爱中国")
        ui.tap("你好，同学") // a VIP lesson, locked when signed out
        assertNull(AppRouter.practiceSession)
        ui.tap("我爱中国")
        assertEquals(PracticeRouteParams("100201", from = "pinyin", lessonTitle = "我爱中国"), AppRouter.practiceSession)

        listOf(
            "发音练习" to AppRoute.PinyinReader("200101"), "拼读练习" to AppRoute.PinyinSyllable("200201"),
            "听写练习" to AppRoute.PinyinWriter("200301"), "识字选拼音" to AppRoute.PinyinMatch("200401"),
        ).forEach { (tool, route) ->
            AppRouter.pinyinStack.clear()
            // pinyinStack was cleared just before the tap, so the equality below sees only this
            // tool's push; the tool name labels any failure.
            ui.tap(tool)
            assertEquals(tool, listOf(route), AppRouter.pinyinStack.toList())
        }
    }
}
