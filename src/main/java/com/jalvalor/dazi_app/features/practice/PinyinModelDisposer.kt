package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.DisposableEffectResult

/**
 * DisposableEffectResult adapter — lets the screen's `DisposableEffect` key
 * on the model instance and tear it down when the screen unmounts.
 */
internal class PinyinModelDisposer(private val model: PinyinPCModel) : DisposableEffectResult {
    /**
     * Compose calls this once, when the effect leaves composition or its key changes.
     */
    override fun dispose() = model.teardown()
}
