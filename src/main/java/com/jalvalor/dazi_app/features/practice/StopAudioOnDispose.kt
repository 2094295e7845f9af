/*
 * Stops the shared AudioPlayer when a Compose disposable effect ends.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.DisposableEffectResult

class StopAudioOnDispose : DisposableEffectResult {
    override fun dispose(): Unit {
        AudioPlayer.stop()
    }
}
