/*
 * Holds one hanzi syllable's typing state: its tone-stripped lowercase target, the typed value,
 * one state per target letter, and a completion flag.
 */
package com.jalvalor.dazi_app.features.practice

data class PinyinBlock(
    val hanzi: String,
    val pinyin: String,
    val tonePinyin: String,
    val target: String,
    val value: String = "",
    val letterStates: List<PinyinLetterState> = List(target.length) { PinyinLetterState.PENDING },
    val isComplete: Boolean = false
) {
    companion object {
        /**
         * The letter-state list is sized from the stripped target, so "Ma3" gives target "ma" and
         * two PENDING states.
         */
        fun create(hanzi: String, pinyin: String, tonePinyin: String): PinyinBlock {
            // Strip trailing tone digits, e.g. "ma3" -> "ma"
            val target = tonePinyin
                .trimEnd { it.isDigit() }
                .lowercase()
            return PinyinBlock(
                hanzi = hanzi,
                pinyin = pinyin,
                tonePinyin = tonePinyin,
                target = target,
                letterStates = List(target.length) { PinyinLetterState.PENDING }
            )
        }
    }
}
