package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Stop any ongoing audio whenever this composable leaves composition.
 */
internal fun DisposableEffectScope.DisposableAudioStop(): DisposableEffectResult {
    // Nothing stops at this call; AudioPlayer.stop runs only when the effect is disposed.
    return onDispose {
        AudioPlayer.stop()
    }
}
