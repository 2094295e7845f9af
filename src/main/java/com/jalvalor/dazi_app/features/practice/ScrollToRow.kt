/*
 * Animates the list to the given row, and does nothing when the index lies outside rows.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToRow(
    currentRow: Int,
    rows: List<PCBlockRow>,
    listState: LazyListState,
) {
    if (currentRow in rows.indices) {
        listState.animateScrollToItem(currentRow)
    }
}
