/*
 * Pairs the code a cell expects with the text it shows.
 */
package com.jalvalor.dazi_app.features.practice

data class PCCodeCell(
    val expected: String,
    val display: String,
)
