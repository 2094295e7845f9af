/*
 * Three marking states; NONE is the status a new EnglishCell starts with.
 */
package com.jalvalor.dazi_app.features.practice

enum class EnglishCellState { NONE, CORRECT, WRONG }
