/*
 * Drives MainActivity from a cleared session the way a person would: through the consent dialog,
 * then the launch screen and the tab bar, then an SMS-code login from the 我的 tab. StandIn and
 * UserStore are reset first because they keep their state between tests in one JVM. After login
 * the test checks four things: the session, the phone in user info, that the login sheet is
 * closed, and that the typing tab is still selected.
 */
package com.jalvalor.dazi_app.app

import android.os.Looper
import com.jalvalor.dazi_app.MainActivity
import com.jalvalor.dazi_app.StandIn
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.host.UiDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app as a person starts it: consent, launch animation, tabs, login from 我的 with an SMS code. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun consentLaunchTabsAndSmsLoginFromMine() {
        StandIn.start()
        UserStore.clearSession()
        UiDriver.setUpDevice()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val ui = UiDriver(controller.get())
        // Runs 300 ms of the first frames and effects so the consent dialog is on screen before it
        // is looked for.
        ui.idle(300)
        assertTrue(ui.has("服务协议和隐私政策"))
        assertTrue(ui.tap("同意并接受"))
        assertTrue(ui.waitUntil { ui.has("速度测试") })
        assertTrue(ui.has("荣誉榜"))

        assertTrue(ui.tap("我的"))
        // Tapping 我的 while signed out opens the login sheet instead of switching tabs, which is
        // why TYPING is still the selected tab at the end.
        assertTrue(AppRouter.showLogin)
        val phone = "13955501234"
        ui.input(phone)
        ui.tap("获取验证码")
        // The agreement prompt shows only while the agreement is not yet accepted, so it is
        // answered only if present, both before the code request and before login.
        if (ui.has("同意并登录")) ui.tap("同意并登录")
        ui.tap("请输入验证码")
        ui.input(StandIn.smsCode(phone))
        ui.tap("登录")
        if (ui.has("同意并登录")) ui.tap("同意并登录")
        assertTrue(ui.waitUntil { UserStore.isAuthenticated() })
        // A bind prompt may follow login; waiting up to 3 s for it and declining lets the login
        // sheet close.
        if (ui.waitUntil(3000) { ui.has("暂不绑定") }) ui.tap("暂不绑定")
        assertFalse(AppRouter.showLogin)
        assertEquals(phone, UserStore.userInfo.phone)
        assertEquals(AppTab.TYPING, AppRouter.selectedTab)
        assertFalse(ui.has("获取验证码"))
        // Ends the app so that no Compose work stays queued for the next test (see TabTests.close).
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
