/*
 * Hides the soft keyboard, then suspends the caller for 320 ms.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

/**
 * 收起软键盘并等待 320 毫秒。
 */
suspend fun hideKeyboardAndWait(keyboard: SoftwareKeyboardController?) {
    // With a null controller only the delay runs.
    keyboard?.hide()
    delay(320)
}
