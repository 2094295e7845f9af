/*
 * Holds an expected char with an optional typed input; status defaults to NONE.
 */
package com.jalvalor.dazi_app.features.practice

data class EnglishCell(val char: Char, val input: Char? = null, val status: EnglishCellState = EnglishCellState.NONE)
