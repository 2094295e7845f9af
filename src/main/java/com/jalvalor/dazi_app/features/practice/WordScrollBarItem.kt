/*
 * Renders a lazy-list item as a word chip at that index, using the vocabulary model as its state.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.WordScrollBarItem(index: Int, model: LessonVocabularyModel) {
    WordChip(state = model, index = index)
}
