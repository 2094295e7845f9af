/*
 * Defines integer codes for practice content types, with the pinyin variants grouped in the 100
 * range.
 */
package com.jalvalor.dazi_app.features.practice

object PracticeContentType {
    const val NORMAL = 0
    const val CHINESE = 10
    const val VOCABULARY = 11
    const val ENGLISH_ARTICLE = 12
    const val PROGRAMMING_CODE = 13
    const val PINYIN = 100
    const val PINYIN_BASIC = 101
    const val PINYIN_SPEAK = 102

    /**
     * Only the three pinyin codes match, so 101 gives true and 12 gives false.
     */
    fun isPinyin(type: Int) = type == PINYIN || type == PINYIN_BASIC || type == PINYIN_SPEAK
}
