/*
 * Renders the mine screens and the VIP screen on a bare activity through TabTests.show and drives
 * them through Compose semantics. It finds nodes in the activity window and in every showing
 * dialog, clicks by text and types into the first editable field. Accounts are made through
 * UserService, by password or by the SMS code read from StandIn's console. PayTask.paid decides
 * whether payment answers paid; it is reset after each test along with the shown activity, since
 * both are shared beyond a single test.
 */
package com.jalvalor.dazi_app.features.mine

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alipay.sdk.app.PayTask
import com.jalvalor.dazi_app.StandIn
import com.jalvalor.dazi_app.features.TabTests
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.net.ApiClient
import com.jalvalor.dazi_app.core.service.UserService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.features.vip.runAlipayPurchase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The mine screens (nickname, account settings) and the VIP purchase, driven through their UI against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MineVipTest {
    /**
     * Set by each show and read by nodes to reach the activity's window.
     */
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        StandIn.start()
        UserStore.clearSession()
        AppRouter.relaunchToTypingHome()
        AppRouter.showLogin = false
        ToastCenter.hide()
        idle()
    }

    @After
    fun tearDown() {
        PayTask.paid = false
        TabTests.close()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Shows the settings screen and waits for its first loads (user info, seen by a blanked nickname coming back, and identity). */
    private fun showSettings() {
        // The blanked nickname coming back marks the screen's user-info load as finished, and a
        // zero runningCallsCount on OkHttp's dispatcher covers the other loads.
        UserStore.applyUserInfo(UserStore.userInfo.copy(nickname = ""))
        show { MineSettingScreen() }
        TabTests.await("the screen's loads") { UserStore.userInfo.nickname.isNotEmpty() && ApiClient.client.dispatcher.runningCallsCount() == 0 }
        idle()
    }

    private fun toast() = ToastCenter.current?.message

    private fun login(phone: String, password: String? = null) = runBlocking {
        UserStore.clearSession()
        // With a password the account logs in at once; otherwise a code is requested, the console
        // is watched for a new line, and the login uses that code. clearSession first lets one
        // test switch users.
        val auth = if (password != null) UserService.login(phone, 2, 1, null, password) else {
            val texted = { Regex("SMS code for $phone:").findAll(StandIn.console).count() }
            val before = texted()
            UserService.sendCode(phone, 1, 1)
            TabTests.await("the SMS") { texted() > before }
            UserService.login(phone, 1, 1, StandIn.smsCode(phone), null)
        }
        UserStore.applyLoginSession(auth.accessToken)
    }

    // A minimal semantics driver over the activity's and the dialogs' compose roots.
    private fun show(content: @Composable () -> Unit) {
        activity = TabTests.show(content).activity as ComponentActivity
        idle()
    }

    private fun nodes(): List<SemanticsNode> {
        // Depth-first walk over every view under a window, the window's root included.
        fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        // Dialogs have windows of their own, so their compose roots are not under the activity's
        // decor view; only dialogs still showing are searched.
        val windows = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        // Views that are compose roots contribute their semantics nodes; merging is enabled so a
        // button's text sits on the clickable node itself.
        return windows.flatMap(::walk).filterIsInstance<RootForTest>().flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
    }

    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    /**
     * Matching by prefix lets a check ignore a changing tail, such as the time left after 会员剩余.
     */
    private fun shows(text: String) = nodes().any { texts(it).any { t -> t.startsWith(text) } }

    private fun click(text: String) {
        // Takes the first clickable node whose text list holds exactly this text; first throws if
        // there is none, which fails the test.
        nodes().first { text in texts(it) && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    private fun type(value: String) {
        // Always fills the first editable node, so each step here relies on the wanted field being
        // the first one shown.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    @Test
    fun nicknameChangeShowsInUserInfo() {
        login("13970020001")
        show { NicknameSettingScreen() }
        // A name made only of a space is refused with a hint on the screen.
        type(" ")
        click("保存")
        assertTrue(shows("请填写用户名"))
        type("打字小鸭")
        click("保存")
        TabTests.await("the new nickname in user-info") { UserStore.userInfo.nickname == "打字小鸭" }
        assertEquals("修改成功", toast())
    }

    @Test
    fun deletingAnAccountNeedsThePhraseAndThePasswordWhenSet() {
        login("13800000002", "typing888")
        showSettings()
        click("注销账号")
        type("我确认")
        click("确认注销")
        // An incomplete phrase is refused with a toast, and the password step never opens.
        assertEquals("请输入“我确认注销账号”", toast())
        type("我确认注销账号")
        click("确认注销")
        // With a password set, the phrase leads to a second dialog for the password. An empty
        // password is refused at once; a wrong one is refused only after an await.
        assertTrue(shows("注销账号验证"))
        click("确认注销")
        assertEquals("请输入密码", toast())
        type("not-typing888")
        click("确认注销")
        TabTests.await("the refusal") { toast() == "密码错误" }
        assertTrue(UserStore.isAuthenticated())

        // Without a password the phrase alone deletes the account and ends the session.
        login("13970020002")
        val deletedId = UserStore.userInfo.userId
        showSettings()
        click("注销账号")
        type("我确认注销账号")
        click("确认注销")
        TabTests.await("the session to end") { !UserStore.isAuthenticated() }
        assertEquals("账号已注销", toast())
        assertTrue(AppRouter.showLogin)
        login("13970020002")
        // The same phone logs in as a new user, so the deleted id is not reused.
        assertNotEquals(deletedId, UserStore.userInfo.userId)
    }

    @Test
    fun logoutClearsTheSession() {
        login("13970020003")
        showSettings()
        click("退出登录")
        click("确定")
        assertFalse(UserStore.isAuthenticated())
        assertEquals(null, UserStore.token)
        assertTrue(AppRouter.showLogin)
    }

    @Test
    fun purchaseMakesTheUserVipOnlyWithAPaidAnswerAndTheOrderIsListed() {
        login("13970020004")
        show { VipScreen() }
        TabTests.await("the prices") { shows("原价¥19.9") }
        // The stand-in's default answer (cancelled) ends quietly and leaves the user without VIP.
        val month = runBlocking { UserService.skuList() }.first()
        // runAlipayPurchase returns false for the unpaid answer and leaves no toast.
        assertFalse(runBlocking { runAlipayPurchase(activity, month) })
        idle()
        assertEquals(null, ToastCenter.current)
        runBlocking { UserStore.refreshUserInfo() }
        assertFalse(UserStore.isVip())
        assertTrue(shows("未开通会员"))

        // From here PayTask answers paid, so the pay button ends in a success toast and in VIP in
        // the refreshed user info.
        PayTask.paid = true
        click("立即支付")
        TabTests.await("the paid answer") { toast() == "支付成功" }
        TabTests.await("VIP in user-info") { UserStore.isVip() }
        TabTests.await("the VIP header") { shows("会员剩余") }

        show { VipOrderScreen() }
        TabTests.await("the order list") { shows("星河会员 1 个月") }
        // Exactly one order row with this title appears, so the cancelled attempt is not listed.
        assertEquals(1, nodes().count { "星河会员 1 个月" in texts(it) })
        assertTrue(shows("¥9.9"))
    }
}
