/*
 * Tears down the vocabulary model when the Compose effect returning this result is disposed.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.runtime.DisposableEffectResult

internal class VocabularyModelDisposer(
    private val model: LessonVocabularyModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.teardown()
    }
}
