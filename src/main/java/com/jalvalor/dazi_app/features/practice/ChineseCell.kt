/*
 * Holds an expected char, its status (NONE by default) and an optional typed input.
 */
package com.jalvalor.dazi_app.features.practice

data class ChineseCell(val char: Char, val status: ChineseCellState = ChineseCellState.NONE, val input: Char? = null)
