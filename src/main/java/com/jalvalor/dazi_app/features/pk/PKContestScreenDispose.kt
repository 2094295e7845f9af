package com.jalvalor.dazi_app.features.pk

import androidx.compose.runtime.DisposableEffectResult

/** Stops all PK audio and disconnects the PK session when the contest screen leaves composition. */
class PKContestScreenDispose : DisposableEffectResult {
    /**
     * Audio stops first, then the session disconnects.
     */
    override fun dispose() {
        PKAudioManager.stopAll()
        PKSession.disconnect()
    }
}
