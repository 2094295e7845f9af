/*
 * Holds privacy consent as Compose state backed by an int in UserStore.prefs; restore reads it
 * once, and accept saves the current version.
 */
package com.jalvalor.dazi_app.core.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object PrivacyConsent {
    private const val VERSION = 1
    private const val KEY = "privacy_agreed_version"
    private var restored = false

    var accepted by mutableStateOf(false)
        private set

    fun restore() {
        if (restored) return
        restored = true
        // A missing key reads as 0, so consent stays false until accept runs.
        accepted = UserStore.prefs.getInt(KEY, 0) >= VERSION
    }

    fun accept() {
        UserStore.prefs.edit().putInt(KEY, VERSION).apply()
        restored = true
        accepted = true
    }
}
