package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.mutableStateOf

import com.jalvalor.dazi_app.core.session.UserStore

/**
 * Settings for the vocabulary lesson, held as observable state and persisted in the user preferences.
 */
object VocabularySettings {
    /**
     * Read once, on first access to this object; a key never stored reads as false.
     */
    private val readingOffState = mutableStateOf(
        UserStore.prefs.getBoolean(PracticeStorageKey.VOCABULARY_READING_OFF, false)
    )
    private val loopState = mutableStateOf(
        UserStore.prefs.getBoolean(PracticeStorageKey.VOCABULARY_PRONUNCIATION_LOOP, false)
    )
    private val phoneticOffState = mutableStateOf(
        UserStore.prefs.getBoolean(PracticeStorageKey.VOCABULARY_PHONETIC_OFF, false)
    )

    var readingOff: Boolean
        get() = readingOffState.value
        set(value) {
            // Compose state is set first so observers update at once; apply() then persists in the
            // background.
            readingOffState.value = value
            // Must use the same key as the initial read above, or the value will not survive a
            // restart.
            UserStore.prefs.edit().putBoolean(PracticeStorageKey.VOCABULARY_READING_OFF, value).apply()
        }

    /** Whether the pronunciation is played in a loop. */
    var loopPronunciation: Boolean
        get() = loopState.value
        set(value) {
            loopState.value = value
            UserStore.prefs.edit().putBoolean(PracticeStorageKey.VOCABULARY_PRONUNCIATION_LOOP, value).apply()
        }

    /** Whether the phonetic transcription is hidden. */
    var phoneticOff: Boolean
        get() = phoneticOffState.value
        set(value) {
            phoneticOffState.value = value
            UserStore.prefs.edit().putBoolean(PracticeStorageKey.VOCABULARY_PHONETIC_OFF, value).apply()
        }
}
