/*
 * Draws one row of practice blocks as a lazy-list item, bottom-aligned, with each block drawn by
 * PCBlockView. The gap between blocks depends on the row's justify flag and the blocks' widths.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PinyinRowItem(
    index: Int,
    rows: List<PCBlockRow>,
    rowMaxWidth: Float,
    model: PinyinPCModel,
) {
    // The index must lie within rows, or the lookup throws.
    val row = rows[index]
    // Justified rows spread the leftover width between blocks, clamped to 8..14.
    val justifyGap = if (row.justify && row.blocks.size > 1) {
        val rowWidth = row.blocks.sumOf { it.visualWidth.toDouble() }.toFloat()
        // Example: a max width of 300 with blocks of 100 and 120 leaves 80 for one gap, which
        // clamps to 14. A negative leftover clamps to 8.
        val remaining = rowMaxWidth - rowWidth
        val count = row.blocks.size - 1
        (remaining / count).coerceIn(8f, 14f)
    } else {
        8f
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(justifyGap.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        for (block in row.blocks) {
            PCBlockView(model = model, block = block)
        }
    }
}
