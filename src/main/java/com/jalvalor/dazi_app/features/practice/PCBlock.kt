/*
 * Layout unit for one hanzi and its code cells; its kind selects either a width computed from the
 * cell count or a fixed width.
 */
package com.jalvalor.dazi_app.features.practice

data class PCBlock(
    val kind: PCBlockKind,
    val hanzi: String,
    val cells: List<PCCodeCell>,
    var startIndex: Int = 0,
) {
    val visualWidth: Float
        get() = when (kind) {
            // Each cell is 12 wide with a 4 gap between neighbours, so three cells give 36 + 8 =
            // 44.
            PCBlockKind.REGULAR -> cells.size * 12f + kotlin.math.max(0, cells.size - 1) * 4f
            PCBlockKind.SINGLE -> 26f
            PCBlockKind.LINE_BREAK -> 0f
            PCBlockKind.TAB -> 80f
            PCBlockKind.ENTER_KEY -> 20f
        }
}
