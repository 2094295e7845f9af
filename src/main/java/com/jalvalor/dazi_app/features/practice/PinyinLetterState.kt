/*
 * Per-letter state for a pinyin target; every letter starts as PENDING.
 */
package com.jalvalor.dazi_app.features.practice

enum class PinyinLetterState {
    PENDING,
    CORRECT,
    WRONG
}
