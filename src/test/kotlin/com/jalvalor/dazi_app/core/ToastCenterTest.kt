/*
 * Steps the main looper through virtual time to check ToastCenter's timing. A loading toast
 * survives 5 s until hideLoading, and each message's hide timer applies only to that message.
 */
package com.jalvalor.dazi_app.core

import android.os.Looper
import com.jalvalor.dazi_app.core.ui.ToastCenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A loading toast stays until hideLoading; a message hides after its time and is not cut short by an older one. */
@RunWith(RobolectricTestRunner::class)
class ToastCenterTest {
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun loadingStaysUntilHiddenAndMessagesAutoHide() {
        ToastCenter.showLoading()
        pass(5000)
        assertEquals(ToastCenter.Icon.LOADING, ToastCenter.current?.icon)
        ToastCenter.hideLoading()
        pass(10)
        assertNull(ToastCenter.current)

        ToastCenter.show("first", durationMillis = 1000)
        pass(800)
        // "second" is shown at 800 ms. At 1200 ms the timer of "first" has run out and hideLoading
        // has been called, yet "second" stays current. At 1100 ms after it was shown, past its own
        // 1000 ms, it is gone.
        ToastCenter.show("second", null, 1000)
        ToastCenter.hideLoading()
        pass(400)
        assertEquals(ToastCenter.ToastData("second", ToastCenter.Icon.NONE), ToastCenter.current)
        pass(700)
        assertNull(ToastCenter.current)
    }
}
