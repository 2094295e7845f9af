package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.DisposableEffectResult

/**
 * Stops playback whenever the effect leaves composition or its keys change.
 */
private class AudioStopOnDispose : DisposableEffectResult {
    override fun dispose() {
        AudioPlayer.stop()
    }
}
