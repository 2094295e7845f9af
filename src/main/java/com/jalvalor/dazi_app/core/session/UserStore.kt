/*
 * Keeps the signed-in user's profile as Compose state, mirrored as JSON in SharedPreferences
 * beside a separately saved access token. restore loads that JSON once, and token, isAuthenticated
 * and applyUserInfo call it first. Login saves the token and then fetches and applies the profile,
 * while refresh refetches and replaces it. Subscription helpers read the profile's end time.
 */
package com.jalvalor.dazi_app.core.session

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jalvalor.dazi_app.JalvalorApp
import com.jalvalor.dazi_app.core.model.ContinueLesson
import com.jalvalor.dazi_app.core.model.UserInfo
import com.jalvalor.dazi_app.core.net.ApiBase
import com.jalvalor.dazi_app.core.net.ApiClient
import com.jalvalor.dazi_app.core.net.ApiException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object UserStore {
    const val INVITE_UID_KEY = "invite_uid"

    private const val TOKEN_KEY = "token"
    private const val USER_INFO_KEY = "userInfo"

    /**
     * Lazy, so JalvalorApp.appContext must be set before the first access.
     */
    val prefs: SharedPreferences by lazy {
        JalvalorApp.appContext.getSharedPreferences("jalvalor", Context.MODE_PRIVATE)
    }

    private var loaded = false

    var userInfo by mutableStateOf(UserInfo())
        private set

    fun restore() {
        if (loaded) return
        loaded = true
        val raw = prefs.getString(USER_INFO_KEY, null)
        // loaded is set before decoding, so malformed JSON is swallowed once and userInfo keeps
        // its default for the rest of the process.
        if (!raw.isNullOrEmpty()) {
            runCatching { userInfo = ApiClient.json.decodeFromString(UserInfo.serializer(), raw) }
        }
    }

    /**
     * The token inside userInfo wins; otherwise the key saved by applyLoginSession is used, and an
     * empty saved string is treated as no token.
     */
    val token: String? get() {
        restore()
        if (userInfo.token.isNotEmpty()) return userInfo.token
        val saved = prefs.getString(TOKEN_KEY, null)
        return saved.takeIf { !it.isNullOrEmpty() }
    }

    fun isAuthenticated(): Boolean {
        restore()
        return token != null && userInfo.userId != 0
    }

    suspend fun applyLoginSession(accessToken: String) {
        if (accessToken.isEmpty()) {
            throw ApiException.Business(-1, "登录未返回 access_token")
        }
        // The token is saved before the request, so it stays saved even if fetching the profile
        // throws.
        prefs.edit().putString(TOKEN_KEY, accessToken).apply()
        val info = ApiClient.post<UserInfo>(
            path = "/mp/user-info",
            base = ApiBase.PHP,
        )
        applyUserInfo(info)
    }

    suspend fun refreshUserInfo(): UserInfo {
        val info = ApiClient.post<UserInfo>(
            path = "/mp/user-info",
            base = ApiBase.PHP,
        )
        // Clearing happens only after the request returns, so a failed request leaves the current
        // profile in place.
        clearUserInfo()
        applyUserInfo(info)
        return userInfo
    }

    /**
     * Only token is carried over from the current record; every other field comes from partial as
     * it is.
     */
    fun applyUserInfo(partial: UserInfo) {
        restore()
        // After clearUserInfo the kept token is empty, so the token getter then falls back to the saved
        // key.
        userInfo = if (partial.token.isEmpty()) {
            partial.copy(token = userInfo.token)
        } else {
            partial
        }
        persist()
    }

    fun clearUserInfo() {
        userInfo = UserInfo(continueLesson = ContinueLesson.FALLBACK)
        persist()
    }

    fun clearSession() {
        clearUserInfo()
        // Written as an empty string, which the token getter treats as absent.
        prefs.edit().putString(TOKEN_KEY, "").apply()
    }

    private fun persist() {
        prefs.edit()
            .putString(USER_INFO_KEY, ApiClient.json.encodeToString(UserInfo.serializer(), userInfo))
            .apply()
    }

    val slicedNickname: String
        get() = if (userInfo.nickname.length > 10) {
            userInfo.nickname.take(10) + "..."
        } else {
            userInfo.nickname
        }

    val continueLesson: ContinueLesson
        get() = userInfo.continueLesson ?: ContinueLesson.FALLBACK

    /**
     * Any subscription object counts, whether or not its end time has passed.
     */
    fun isVip(): Boolean = userInfo.subscription != null

    fun isVip3(): Boolean = userInfo.subscription?.type == 3

    fun getRemainDays(): Int {
        val raw = userInfo.subscription?.endTime ?: return 0
        val end = parseDate(raw) ?: return 0
        // Integer division truncates toward zero: 129,600,000 ms left gives 1 day, and anything
        // under a day, ahead or past, gives 0.
        val days = (end.time - System.currentTimeMillis()) / 1000 / 86400
        return days.toInt()
    }

    fun getExpireDate(): String {
        val raw = userInfo.subscription?.endTime ?: return ""
        val date = parseDate(raw) ?: return ""
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
    }

    fun parseDate(raw: String?): Date? {
        if (raw.isNullOrEmpty()) return null
        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
        )
        // Patterns are tried in order and the first that parses wins; each failed parse throws,
        // runCatching catches it, and null results when none fits.
        for (pattern in formats) {
            runCatching {
                return SimpleDateFormat(pattern, Locale.US).parse(raw)
            }
        }
        return null
    }
}
