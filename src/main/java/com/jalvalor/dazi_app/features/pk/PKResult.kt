/*
 * Immutable outcome of a PK match: its kind, both players' counts, and its length in whole
 * seconds.
 */
package com.jalvalor.dazi_app.features.pk

data class PKResult(
    val kind: Kind,
    val myCount: Int,
    val opponentCount: Int,
    val durationSeconds: Int,
) {
    enum class Kind { VICTORY, DEFEAT, DRAW }
}
