/*
 * Checks how ApiClient turns StandIn's answers into results or ApiException subtypes: a business
 * error carrying errno and info, an HTTP error, an unauthorized answer and a login session. Each
 * test starts from a cleared UserStore session and no toast. The main looper is idled before
 * toasts are checked, since a toast only becomes current once the looper runs.
 */
package com.jalvalor.dazi_app.core

import android.os.Looper
import com.jalvalor.dazi_app.StandIn
import com.jalvalor.dazi_app.core.model.UserInfo
import com.jalvalor.dazi_app.core.net.ApiClient
import com.jalvalor.dazi_app.core.net.ApiException
import com.jalvalor.dazi_app.core.net.EmptyData
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.ToastCenter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** ApiClient's envelope rules against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @Before
    fun setUp() {
        StandIn.start()
        UserStore.clearSession()
        ToastCenter.hide()
        // Runs whatever hide() queued so that a toast left by an earlier test cannot be read as
        // current here.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs the suspend call to completion on the test thread and returns what it threw, or null if
     * it returned normally, so expected exceptions can be inspected instead of failing the test.
     */
    private fun fails(block: suspend () -> Any?): Throwable? = runCatching { runBlocking { block() } }.exceptionOrNull()

    @Test
    fun businessErrorCarriesErrnoAndInfoAndShowsItAsToast() {
        val e = fails { ApiClient.post<EmptyData>("/mp/send-sms-code", body = mapOf("phone" to "12")) }
        // If another kind of failure was thrown, the cast fails the test; otherwise the smart cast
        // exposes errno and info.
        e as ApiException.Business
        assertEquals(400, e.errno)
        assertEquals("请输入正确的手机号", e.info)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请输入正确的手机号", ToastCenter.current?.message)
    }

    @Test
    fun httpErrorThrowsHttpAndHideErrorToastKeepsQuiet() {
        // The 404 still throws with hideErrorToast = true; the flag only keeps the toast away,
        // which the null check after idling shows.
        val e = fails { ApiClient.post<EmptyData>("/mp/no-such-call", hideErrorToast = true) }
        assertEquals(404, (e as ApiException.Http).statusCode)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ToastCenter.current)
    }

    @Test
    fun unauthorizedClearsTheSession() {
        // A token the server does not know makes the store count as signed in, so the refresh
        // below exercises the unauthorized path that clears it.
        UserStore.applyUserInfo(UserInfo(userId = 7, token = "stale-token"))
        assertTrue(UserStore.isAuthenticated())
        assertTrue(fails { UserStore.refreshUserInfo() } is ApiException.Unauthorized)
        assertNull(UserStore.token)
        assertFalse(UserStore.isAuthenticated())
    }

    @Test
    fun loginSessionLoadsTheUserAndAnEmptyTokenIsRefused() = runBlocking {
        // An empty token is refused as a Business error, not as Unauthorized.
        assertTrue(fails { UserStore.applyLoginSession("") } is ApiException.Business)
        ApiClient.post<EmptyData>("/mp/send-sms-code", body = mapOf("phone" to "13900000077"))
        val login = ApiClient.post<kotlinx.serialization.json.JsonObject>(
            "/mp/login", body = mapOf("phone" to "13900000077", "type" to 1, "code" to StandIn.smsCode("13900000077")),
        )
        // toString on a JSON string element keeps its quotes, so they are trimmed before the token
        // is used.
        UserStore.applyLoginSession(login["access_token"].toString().trim('"'))
        assertEquals("13900000077", UserStore.userInfo.phone)
        assertTrue(UserStore.isAuthenticated())
    }
}
