/*
 * One row of blocks plus a flag saying whether it is justified.
 */
package com.jalvalor.dazi_app.features.practice

data class PCBlockRow(
    val blocks: List<PCBlock>,
    val justify: Boolean,
)
