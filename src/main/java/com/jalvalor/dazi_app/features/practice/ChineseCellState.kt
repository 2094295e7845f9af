/*
 * Three marking states; NONE is the status a new ChineseCell starts with.
 */
package com.jalvalor.dazi_app.features.practice

enum class ChineseCellState { NONE, CORRECT, WRONG }
