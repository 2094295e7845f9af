/*
 * Holds the login screen's Compose-observable state and runs phone-code, password and WeChat login
 * through UserService on the scope it is given. The UI writes the fields and calls the tap,
 * confirm and choose methods. If the agreement has not been accepted, the requested action is
 * parked in pendingAction until confirmAgreement replays it or dismissAgreement drops it. Each
 * successful login stores the session, may suspend in promptBindWechatIfNeeded until chooseBind
 * answers, then leaves through closeLogin. The submitting and sendingCode flags stop a second
 * request from starting while a coroutine is still running.
 */
package com.jalvalor.dazi_app.features.login

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.model.UserRole
import com.jalvalor.dazi_app.core.net.ApiException
import com.jalvalor.dazi_app.core.service.UserService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.ToastCenter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 登录流程状态与业务逻辑 */
class LoginModel(private val scope: CoroutineScope) {

    /**
     * Decides which validation, sanitising and login branch applies; credential holds the 6-digit
     * code in PHONE mode and the password in PASSWORD mode.
     */
    var loginType by mutableStateOf(LoginType.PHONE)
    var phone by mutableStateOf("")
    var credential by mutableStateOf("")
    var agreed by mutableStateOf(false)
    /**
     * Seconds left before another code may be sent; 0 allows sending.
     */
    var countdown by mutableStateOf(0)
    var showAgreementModal by mutableStateOf(false)
    var showBindModal by mutableStateOf(false)
    var agreementPage by mutableStateOf<AgreementPage?>(null)

    private var countdownJob: Job? = null
    /**
     * Plain flags, not Compose state; each launched coroutine clears its flag after its try/catch.
     */
    private var submitting = false
    private var sendingCode = false
    /**
     * Remembers which login button was pressed while the agreement was still unaccepted.
     */
    private var pendingAction: PendingAction? = null
    /**
     * Non-null only while the bind modal is waiting for chooseBind.
     */
    private var bindChoice: CompletableDeferred<Boolean>? = null

    val isFormValid: Boolean
        get() = when (loginType) {
            // PHONE needs an 11-character phone and a 6-character code; PASSWORD checks only the
            // credential, not the phone.
            LoginType.PHONE -> phone.length == 11 && credential.length == 6
            // 密码模式: 至少 6 位
            LoginType.PASSWORD -> credential.length >= 6
        }

    /** 输入时即清洗: 验证码只留数字 ≤6; 密码只限制长度. */
    fun sanitizeCredential(value: String): String = when (loginType) {
        // Example: "12a34567" keeps its digits "12345678" and is cut to "123456".
        LoginType.PHONE -> value.filter { it.isDigit() }.take(6)
        LoginType.PASSWORD -> value.take(20)
    }

    fun switchLoginType() {
        loginType = if (loginType == LoginType.PHONE) LoginType.PASSWORD else LoginType.PHONE
        // Re-sanitises on every switch, so a password such as "ab12345678" becomes "123456" when
        // moving into PHONE mode.
        credential = sanitizeCredential(credential)
    }

    fun openService() {
        agreementPage = AgreementPage("https://www.app.example/service", "服务条款")
    }

    fun openPrivacy() {
        agreementPage = AgreementPage("https://www.app.example/privacy", "隐私协议")
    }

    fun sendCode() {
        // Accepts 11 digits that start with 1 followed by 3–9.
        if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) {
            ToastCenter.show("请输入正确的手机号")
            return
        }
        // Ignores taps during the countdown or while a send is already in flight.
        if (countdown > 0 || sendingCode) return
        sendingCode = true
        scope.launch {
            try {
                UserService.sendCode(phone, UserRole.NORMAL, 1)
                // The countdown starts only after a successful send, so a failed send can be
                // retried at once.
                startCountdown()
            } catch (e: Exception) {
                toastIfNotShown(e, "发送失败")
            }
            sendingCode = false
        }
    }

    private fun startCountdown() {
        // Cancelling the old job keeps two loops from decrementing the same counter.
        countdownJob?.cancel()
        // The loop subtracts 1 per second, so sending is blocked for 59 seconds.
        countdown = 59
        countdownJob = scope.launch {
            while (countdown > 0) {
                delay(1000)
                countdown -= 1
            }
        }
    }

    /** 主登录按钮. */
    fun tapLogin() {
        // Checks only that the fields are non-empty, which is looser than isFormValid; a 3-digit
        // code gets through to the server here.
        val valid = when (loginType) {
            LoginType.PHONE -> phone.isNotEmpty() && credential.isNotEmpty()
            LoginType.PASSWORD -> credential.isNotEmpty()
        }
        if (!valid) {
            val hint = if (loginType == LoginType.PHONE) "请输入手机号和验证码" else "请输入密码"
            ToastCenter.show(hint)
            return
        }
        // Input is checked before the agreement, so an empty form gets a hint instead of the
        // modal.
        if (!agreed) {
            pendingAction = PendingAction.PHONE_LOGIN
            showAgreementModal = true
            return
        }
        doPhoneLogin()
    }

    private fun doPhoneLogin() {
        if (submitting) return
        submitting = true
        scope.launch {
            try {
                // Exactly one of code and password is non-null, matching authType.
                val authType = if (loginType == LoginType.PHONE) 1 else 2
                val code = if (loginType == LoginType.PHONE) credential else null
                val password = if (loginType == LoginType.PASSWORD) credential else null
                val invitedByUid = getInvitedByUid()
                val auth = UserService.login(phone, authType, UserRole.NORMAL, code, password, invitedByUid)
                // finishLogin suspends until the bind prompt is resolved, so submitting stays true
                // until then.
                finishLogin(auth.accessToken)
            } catch (e: Exception) {
                toastIfNotShown(e, "登录失败")
            }
            submitting = false
        }
    }

    fun confirmAgreement() {
        agreed = true
        showAgreementModal = false
        // 先取出 pendingAction 再清空, 然后恢复对应动作
        val action = pendingAction
        // Cleared before the action runs, so a later confirm cannot replay it a second time.
        pendingAction = null
        when (action) {
            PendingAction.PHONE_LOGIN -> doPhoneLogin()
            PendingAction.WECHAT_LOGIN -> doWechatLogin()
            null -> {}
        }
    }

    fun dismissAgreement() {
        showAgreementModal = false
        pendingAction = null
    }

    /** 微信登录按钮. */
    fun tapWechatLogin() {
        if (!agreed) {
            pendingAction = PendingAction.WECHAT_LOGIN
            showAgreementModal = true
            return
        }
        doWechatLogin()
    }

    private fun doWechatLogin() {
        // The install check comes before the submitting guard, so no flag is set when WeChat is
        // missing.
        if (!WechatAuth.isWechatInstalled()) {
            ToastCenter.show("未安装微信")
            return
        }
        if (submitting) return
        submitting = true
        scope.launch {
            try {
                // An AuthError here skips login and goes to handleAuthError; other failures get
                // the generic toast.
                val wxCode = WechatAuth.authorize()
                // 1) 登录 + 落库
                ToastCenter.showLoading("登录中...")
                try {
                    val auth = UserService.wxLogin(wxCode, getInvitedByUid())
                    if (auth.accessToken.isEmpty()) {
                        throw ApiException.Business(-1, "微信登录未返回 access_token")
                    }
                    UserStore.applyLoginSession(auth.accessToken)
                } finally {
                    // 出错时也要关闭 loading
                    ToastCenter.hideLoading()
                }
                // 2) 询问绑定
                promptBindWechatIfNeeded()
                ToastCenter.success("登录成功")
                closeLogin()
            } catch (e: WechatAuth.AuthError) {
                handleAuthError(e)
            } catch (e: Exception) {
                toastIfNotShown(e, "登录失败")
            }
            submitting = false
        }
    }

    private fun handleAuthError(e: WechatAuth.AuthError) {
        // A user cancellation stays silent; other auth errors show their message or a default
        // text.
        if (e is WechatAuth.AuthError.Cancelled) return
        ToastCenter.show(e.message ?: "微信授权失败,请重试")
    }

    private suspend fun finishLogin(accessToken: String) {
        UserStore.applyLoginSession(accessToken)
        promptBindWechatIfNeeded()
        ToastCenter.success("登录成功")
        closeLogin()
    }

    /**
     * Catches every Exception itself, so callers always go on to the success toast and closeLogin.
     */
    private suspend fun promptBindWechatIfNeeded() {
        try {
            val profile = UserService.identityProfile()
            // An already-bound account returns without showing the modal.
            if (profile.wechat) return
            val deferred = CompletableDeferred<Boolean>()
            bindChoice = deferred
            showBindModal = true
            // The finally block hides the modal and clears bindChoice even if await ends by
            // cancellation.
            val bind = try {
                deferred.await()
            } finally {
                showBindModal = false
                bindChoice = null
            }
            // 弹窗关闭后 150ms 再拉起微信
            if (!bind) return
            delay(150)
            val code = WechatAuth.authorize()
            ToastCenter.showLoading("绑定中...")
            try {
                UserService.bindWechat(code)
                // hideLoading runs on both branches before the result toast.
                ToastCenter.hideLoading()
                ToastCenter.success("微信绑定成功")
            } catch (e: Exception) {
                ToastCenter.hideLoading()
                toastIfNotShown(e, "绑定微信失败")
            }
        } catch (e: WechatAuth.AuthError) {
            handleAuthError(e)
        } catch (e: Exception) {
            // identity profile 拉取失败不阻塞登录主流程
            Log.w("LoginScreen", "promptBindWechatIfNeeded failed", e)
        }
    }

    fun chooseBind(bind: Boolean) {
        // Does nothing when no prompt is pending; a second complete on the same deferred has no
        // effect.
        bindChoice?.complete(bind)
    }

    /**
     * Returns null when the stored invite uid is missing or empty.
     */
    private fun getInvitedByUid(): String? =
        UserStore.prefs.getString(UserStore.INVITE_UID_KEY, null)
            ?.takeIf { it.isNotEmpty() }

    fun closeLogin() {
        // The flag is read and then reset; the app relaunches to the typing home only when login
        // was not opened from PK, and the login screen is hidden in both cases.
        val fromPK = AppRouter.loginFromPK
        AppRouter.loginFromPK = false
        if (!fromPK) AppRouter.relaunchToTypingHome()
        AppRouter.showLogin = false
    }

    private fun toastIfNotShown(e: Exception, fallback: String) {
        // Only these three ApiException kinds suppress the fallback text; any other exception
        // shows it.
        val shown = when (e) {
            is ApiException.Network, is ApiException.Http, is ApiException.Business -> true
            else -> false
        }
        if (!shown) ToastCenter.show(fallback)
    }
}
