/*
 * Turns WeChat's callback-based login into one suspending call that returns an authorization code.
 * authorize checks that WeChat is installed, stores a random state and its continuation in the
 * object's shared fields, sends the SendAuth request, and waits up to 15 seconds. Callers pass
 * WeChat's intents to handleIntent and forward the resulting SendAuth.Resp to onAuthResp, which
 * checks the state and maps the error code. Every outcome goes through finish, which clears both
 * fields before resuming, so at most one login waits at a time.
 */
package com.jalvalor.dazi_app.features.login

import android.content.Intent

import com.jalvalor.dazi_app.JalvalorApp
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.UUID

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * 微信登录授权。
 *
 * 流程:SendAuth.Req(scope=snsapi_userinfo, state=uuid) → 微信 App 内授权 →
 * SendAuth.Resp 经 [onAuthResp] 回填,把 **code** 交付给等待中的 [authorize]。
 */
object WechatAuth {

    /**
     * 用户主动取消、未装微信、SDK 启动失败等,统一归一化,UI 分支只需 catch 这一类。
     */
    sealed class AuthError(message: String?) : Exception(message) {
        /** 未安装微信客户端 */
        object NotInstalled : AuthError("未安装微信")

        /** sendReq 返回 false,拉起微信失败 */
        object SendFailed : AuthError("拉起微信失败,请重试")

        /** 15s 内未收到授权回调 */
        object Timeout : AuthError("微信授权超时,请重试")

        /** 用户主动取消 */
        object Cancelled : AuthError(null)

        /** state 不匹配,或 errCode=0 但 code 为空 */
        object MissingCode : AuthError("微信授权失败,请重试")

        /** 其他错误码,message 取微信返回的 errStr */
        class Rejected(code: Int, msg: String?) : AuthError(
            if (msg.isNullOrEmpty()) "微信授权失败($code)" else msg
        )
    }

    const val APP_ID = "YOUR_WECHAT_APP_ID"

    /** 懒加载的微信 API 实例 */
    private val api: IWXAPI by lazy {
        // Created on first use with the application context, and registerApp runs once here,
        // before any request is sent.
        WXAPIFactory.createWXAPI(JalvalorApp.appContext, APP_ID, true).apply {
            registerApp(APP_ID)
        }
    }

    /** 一次性通道 */
    private var continuation: CancellableContinuation<String>? = null
    /** 本次登录随机 state,回 resp 时须与之相等,防止伪造的微信回调触发登录。 */
    private var expectedState: String = ""
    /**
     * Applied by withTimeout in authorize; a response arriving later finds no continuation and is
     * dropped.
     */
    private const val AUTH_TIMEOUT_MS = 15_000L

    /** 本机是否装了微信 */
    fun isWechatInstalled(): Boolean = runCatching { api.isWXAppInstalled }.getOrDefault(false)

    /**
     * 发起微信授权登录,返回 **code**。
     *
     * 可取消:外层 coroutine 被取消时一次性通道作废,微信侧回调会被忽略。
     */
    @Throws(AuthError.NotInstalled::class, AuthError.Timeout::class)
    suspend fun authorize(): String {
        // Checked before any shared field is touched, so a missing WeChat leaves an earlier
        // pending call as it is.
        if (!isWechatInstalled()) throw AuthError.NotInstalled

        // 若上次调用残留,立即以取消作废
        finish(Result.failure(AuthError.Cancelled))

        // A fresh state for each call means a response belonging to an earlier request fails the
        // check in onAuthResp.
        val state = UUID.randomUUID().toString()
        expectedState = state

        return try {
            withTimeout(AUTH_TIMEOUT_MS) {
                // The continuation is stored before sendReq, so an immediate send failure or a
                // fast callback can find and resume it.
                suspendCancellableCoroutine { cont ->
                    continuation = cont
                    val req = SendAuth.Req().apply {
                        scope = "snsapi_userinfo"
                        this.state = state
                    }
                    val sent = api.sendReq(req)
                    // A failed send resumes the waiting call at once with SendFailed, through the
                    // same finish path as a real response.
                    if (!sent) finish(Result.failure(AuthError.SendFailed))

                    cont.invokeOnCancellation {
                        // The identity check stops a cancelled call from clearing the fields if a
                        // newer call now owns them.
                        if (continuation === cont) {
                            continuation = null
                            expectedState = ""
                        }
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Converts the timeout, which would otherwise surface as coroutine cancellation, into
            // an ordinary AuthError that UI code can catch.
            continuation = null
            expectedState = ""
            throw AuthError.Timeout
        }
    }

    /**
     * 微信回调的 SendAuth.Resp,调用方负责把 Resp 转给这里。
     */
    fun onAuthResp(resp: SendAuth.Resp) {
        // If a login is waiting, a mismatched state ends it with MissingCode; with nothing
        // waiting, finish simply returns.
        if (resp.state != expectedState) {
            // state 不匹配:以失败结束本次等待
            finish(Result.failure(AuthError.MissingCode))
            return
        }
        // Maps the result: OK yields the code and user cancel yields Cancelled. Any other code
        // becomes Rejected; for example, errCode 5 with an empty errStr gives the message
        // 微信授权失败(5).
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                val code = resp.code
                // A success code that is null or empty is still treated as a failure.
                if (code.isNullOrEmpty()) finish(Result.failure(AuthError.MissingCode))
                else finish(Result.success(code))
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> finish(Result.failure(AuthError.Cancelled))
            else -> finish(Result.failure(AuthError.Rejected(resp.errCode, resp.errStr)))
        }
    }

    private fun finish(result: Result<String>) {
        // A null continuation means nothing is waiting (already finished, timed out or cancelled),
        // so late or duplicate results are dropped.
        val cont = continuation ?: return
        continuation = null
        expectedState = ""
        // Both fields are cleared before resuming, so a second response for this request finds no
        // continuation and is ignored.
        cont.resumeWith(result)
    }

    /** 转交 IWXAPI.handleIntent,出现异常时返回 false。 */
    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean =
        try {
            api.handleIntent(intent, handler)
        } catch (e: Exception) {
            false
        }
}
