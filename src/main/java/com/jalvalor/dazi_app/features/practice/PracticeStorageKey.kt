/*
 * Collects string names for practice settings, vocabulary options and pinyin progress. Some values
 * repeat the constant name and others use a different lower-case form, so the stored text cannot
 * be read off the name.
 */
package com.jalvalor.dazi_app.features.practice

/** 练习相关存储键名常量 */
object PracticeStorageKey {
    const val KEYBOARD_MODAL_DONT_REMIND = "KEYBOARD_MODAL_DONT_REMIND"
    const val CHINESE_PINYIN_TIPS = "lesson_chinese_pinyin_tips_enabled"
    const val PRONUNCIATION_ENABLED = "lesson_pronunciation_enabled"

    // 词汇专属 key
    const val VOCABULARY_READING_OFF = "vocabulary_reading_off"
    const val VOCABULARY_PHONETIC_OFF = "vocabulary_phonetic_off"
    const val VOCABULARY_PRONUNCIATION_LOOP = "vocabulary_pronunciation_loop"

    const val PINYIN_MATCH_PROGRESS = "PINYIN_MATCH_PROGRESS"
    const val PINYIN_SYLLABLE_PROGRESS = "PINYIN_SYLLABLE_PROGRESS"
    const val PINYIN_WRITER_PROGRESS = "PINYIN_WRITER_PROGRESS"
}
