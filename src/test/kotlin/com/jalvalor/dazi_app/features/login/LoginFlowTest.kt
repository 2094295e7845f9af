/*
 * Drives LoginModel directly, without its screen, on a scope bound to the main dispatcher, so the
 * model only advances when the main looper is idled or TabTests.await runs it. Each test starts
 * with a cleared session and the login sheet open. The scope is cancelled afterwards so no model
 * coroutine outlives its test. The helpers read the SMS code that StandIn writes to its console
 * and decline the bind-WeChat prompt, after which the sheet closes with a success toast.
 */
package com.jalvalor.dazi_app.features.login

import android.content.Intent
import android.os.Looper
import com.jalvalor.dazi_app.StandIn
import com.jalvalor.dazi_app.features.TabTests
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.session.PrivacyConsent
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.host.WechatStandIn
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Consent and the login model's flows (SMS, password, WeChat, agreement) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the model's others;
     * Dispatchers.Main runs on the main looper, so nothing happens until that looper is idled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val model = LoginModel(scope)

    @Before
    fun setUp() {
        StandIn.start()
        UserStore.clearSession()
        AppRouter.relaunchToTypingHome()
        AppRouter.showLogin = true
        ToastCenter.hide()
        idle()
    }

    @After
    fun tearDown() = scope.cancel()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun toast() = ToastCenter.current?.message

    /** Sends the code through the model and waits until the stand-in has texted it. */
    private fun sendCode(phone: String): String {
        // Counts the codes already texted to this phone, so a repeated send is detected by a new
        // console line rather than by an old line that already matches.
        val texted = { Regex("SMS code for $phone:").findAll(StandIn.console).count() }
        val before = texted()
        model.phone = phone
        model.sendCode()
        // Both conditions are needed: a positive countdown shows the model accepted the send, and
        // a new console line shows the code can be read.
        TabTests.await("the code countdown") { model.countdown > 0 && texted() > before }
        return StandIn.smsCode(phone)
    }

    /** Answers "no" to the bind-WeChat prompt, then the login closes. */
    private fun finishWithoutBinding() {
        TabTests.await("the bind prompt") { model.showBindModal }
        model.chooseBind(false)
        TabTests.await("login to close") { !AppRouter.showLogin }
        assertEquals("登录成功", toast())
    }

    @Test
    fun consentIsAskedOnceAndRememberedInPrefs() {
        // Reflection resets the private restored flag so that restore() behaves as it would on a
        // new launch.
        val restored = PrivacyConsent::class.java.getDeclaredField("restored").apply { isAccessible = true }
        // commit writes synchronously, so the prefs are empty before restore reads them.
        UserStore.prefs.edit().clear().commit()
        restored.setBoolean(null, false)
        PrivacyConsent.restore()
        assertFalse(PrivacyConsent.accepted)
        PrivacyConsent.accept()
        // A new launch reads the answer back from the prefs.
        restored.setBoolean(null, false)
        PrivacyConsent.restore()
        assertTrue(PrivacyConsent.accepted)
    }

    @Test
    fun smsLoginEndsAuthenticatedWithUserInfo() {
        model.agreed = true
        model.credential = sendCode("13970010001")
        model.tapLogin()
        finishWithoutBinding()
        assertTrue(UserStore.isAuthenticated())
        assertEquals("13970010001", UserStore.userInfo.phone)
        assertEquals("用户0001", UserStore.userInfo.nickname)
    }

    @Test
    fun badPhoneWrongCodeAndWrongPasswordAreRefusedWithTheirMessages() {
        model.agreed = true
        model.phone = "12345678901"
        model.sendCode()
        idle()
        assertEquals("请输入正确的手机号", toast())
        // A refused send must not start the countdown.
        assertEquals(0, model.countdown)

        val code = sendCode("13970010002")
        // Picks a six-digit code that always differs from whatever StandIn texted.
        model.credential = if (code == "000000") "111111" else "000000"
        model.tapLogin()
        TabTests.await("the refusal") { toast() == "验证码错误或已过期" }

        // From here the credential is sent as a password, not as an SMS code.
        model.switchLoginType()
        model.phone = "13800000001"
        model.credential = "not-the-password"
        model.tapLogin()
        TabTests.await("the refusal") { toast() == "手机号或密码错误" }
        assertFalse(UserStore.isAuthenticated())
        assertTrue(AppRouter.showLogin)
    }

    @Test
    fun passwordLogin() {
        model.agreed = true
        model.switchLoginType()
        model.phone = "13800000001"
        model.credential = "dazi123456"
        model.tapLogin()
        finishWithoutBinding()
        assertTrue(UserStore.isAuthenticated())
        assertEquals("13800000001", UserStore.userInfo.phone)
    }

    @Test
    fun agreementModalHoldsTheLoginAndResumesItOnConfirm() {
        model.credential = sendCode("13970010003")
        // agreed is left false here, so tapLogin opens the agreement modal and holds the login;
        // confirmAgreement then resumes it, as the bind prompt that follows shows.
        model.tapLogin()
        idle()
        assertTrue(model.showAgreementModal)
        assertFalse(UserStore.isAuthenticated())
        model.confirmAgreement()
        assertFalse(model.showAgreementModal)
        finishWithoutBinding()
        assertEquals("13970010003", UserStore.userInfo.phone)
    }

    @Test
    fun wechatLoginWithTheWechatAppStoodInByTheTest() {
        model.agreed = true
        model.tapWechatLogin()
        idle()
        // No WeChat app is registered yet, so the model only shows a toast and starts nothing.
        assertEquals("未安装微信", toast())

        WechatStandIn.install()
        model.tapWechatLogin()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var sent: Intent? = null
        // nextStartedActivity removes each intent it returns, so the first one seen is kept in
        // sent.
        TabTests.await("the auth request to WeChat") { app.nextStartedActivity?.also { sent = it } != null }
        // Reading the intent's extras back into SendAuth.Req shows the scope that was asked of
        // WeChat.
        assertEquals("snsapi_userinfo", SendAuth.Req(sent!!.extras).scope)

        // WeChat answers through the app's WXEntryActivity with a code; the server stand-in takes it as the identity.
        WechatStandIn.approve(sent!!, "wx-code-70010004")
        TabTests.await("login to close") { !AppRouter.showLogin }
        assertEquals("登录成功", toast())
        assertTrue(UserStore.isAuthenticated())
        // A WeChat user's nickname is built from their user id.
        assertEquals("微信用户${UserStore.userInfo.userId}", UserStore.userInfo.nickname)
    }
}
