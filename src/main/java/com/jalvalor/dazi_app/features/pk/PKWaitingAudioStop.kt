package com.jalvalor.dazi_app.features.pk

import androidx.compose.runtime.DisposableEffectResult

/** onDispose：离开等待页时停掉等待页的 BGM。 */
class PKWaitingAudioStop : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition and stops the track by this file name.
     */
    override fun dispose() {
        PKAudioManager.stop("bgm6.mp3")
    }
}
