/*
 * Compares typed input with lesson text and builds pinyin for Hanzi. Characters are normalized to
 * what a keyboard types directly. pinyin4j gives a numeric-tone reading, which is then split into
 * initial and final, stripped of tones, or rewritten with tone marks.
 */
package com.jalvalor.dazi_app.features.practice

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

/**
 * 拼音与输入比对工具：全角/中文标点规范化为键盘直接打出的字符，汉字转拼音（pinyin4j），声母韵母拆分，声调转换。
 */
object PinyinData {
    /** 声母与韵母带声调的拆分结果；零声母音节 shengmu 为 null。 */
    data class Parts(val shengmu: String?, val yunmuWithTone: String)

    // Two-letter initials come first so "zh" wins over "z".
    private val shengmuList = listOf("zh", "ch", "sh", "b", "p", "m", "f", "d", "t", "n", "l", "g", "k", "h",
        "j", "q", "x", "r", "z", "c", "s", "y", "w")

    /** 中文标点 → 键盘字符（全角 ASCII 另按码位换算）。 */
    private val punctuation = mapOf(
        '，' to ',', '。' to '.', '、' to '\\', '；' to ';', '：' to ':', '？' to '?', '！' to '!',
        '“' to '"', '”' to '"', '‘' to '\'', '’' to '\'', '（' to '(', '）' to ')', '【' to '[', '】' to ']',
        '《' to '<', '》' to '>', '「' to '[', '」' to ']', '…' to '^', '—' to '_', '·' to '`', '￥' to '¥',
        '　' to ' ',
    )

    /** 输入法自动补全的成对标点：开 → 闭。 */
    private val pairs = mapOf('“' to '”', '‘' to '’', '《' to '》', '（' to '）', '【' to '】', '「' to '」',
        '『' to '』', '(' to ')', '[' to ']', '{' to '}', '"' to '"', '\'' to '\'')

    /**
     * Each string holds tones 1 to 4 in order, so 'a' with tone 3 picks "ǎ"; pinyinWithoutTone
     * uses the same table in reverse to find the base vowel.
     */
    private val toneMarks = mapOf(
        'a' to "āáǎà", 'o' to "ōóǒò", 'e' to "ēéěè", 'i' to "īíǐì", 'u' to "ūúǔù", 'ü' to "ǖǘǚǜ",
    )

    private fun format(tone: HanyuPinyinToneType, v: HanyuPinyinVCharType) = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.LOWERCASE
        toneType = tone
        vCharType = v
    }

    /**
     * WITH_V makes pinyin4j write ü as v, so 绿 reads "lv4".
     */
    private val numberFormat = format(HanyuPinyinToneType.WITH_TONE_NUMBER, HanyuPinyinVCharType.WITH_V)

    /**
     * The full-width block from '！' to '～' maps onto ASCII by a fixed offset, so '１' becomes '1'.
     * Other characters go through the punctuation table or stay unchanged.
     */
    fun normalizeChar(c: Char): Char = when (c) {
        in '！'..'～' -> c - 0xFEE0
        else -> punctuation[c] ?: c
    }

    fun normalizeString(s: String): String = buildString { s.forEach { append(normalizeChar(it)) } }

    /**
     * When the input grew by an opening mark plus the closing partner the IME added after it, the
     * closing partner is dropped: "你“”" after "你" gives "你“".
     */
    fun stripPairedPunctuationGrowth(value: String, previous: String): String {
        // Only a growth of at least two characters on top of the previous text counts, and only
        // the last two characters are checked. Two straight double quotes are a pair too, so
        // typing "" after "a" leaves a single ".
        if (value.length < previous.length + 2 || !value.startsWith(previous)) return value
        return if (pairs[value[value.length - 2]] == value.last()) value.dropLast(1) else value
    }

    /**
     * 汉字 → 带声调符号的拼音（多音字取第一个读音）；非汉字返回 null。
     * Built from the numeric reading: pinyin4j's own tone-mark output writes the third tone with a breve ("hăo").
     */
    fun displayPinyin(c: Char): String? = numericPinyin(c)?.let(::numericToToneMark)

    /** 汉字 → 数字声调拼音，如 "hao3"（ü 写作 v，轻声为 5）；非汉字返回 null。 */
    fun numericPinyin(c: Char): String? = pinyinOf(c, numberFormat)

    /**
     * Non-Hanzi characters make pinyin4j return null, and runCatching turns a pinyin4j exception
     * into null as well.
     */
    private fun pinyinOf(c: Char, f: HanyuPinyinOutputFormat): String? =
        runCatching { PinyinHelper.toHanyuPinyinStringArray(c, f)?.firstOrNull() }.getOrNull()

    /** "hao3" → (h, ao3)，"ao" → (null, ao)，"zh" → (zh, "")；空串返回 null。 */
    fun splitShengmuYunmu(s: String): Parts? {
        if (s.isEmpty()) return null
        // The first match in list order wins, so "zhang1" gives (zh, ang1). y and w count as
        // initials: "yi1" gives (y, i1).
        val shengmu = shengmuList.firstOrNull { s.startsWith(it) }
        return Parts(shengmu, s.removePrefix(shengmu ?: ""))
    }

    /** 去掉声调（数字或符号）后的字母，ü 写作键盘上的 v："nǐ" / "ni3" → "ni"，"lǜ" → "lv"。 */
    fun pinyinWithoutTone(s: String): String = buildString {
        for (c in s) {
            if (c.isDigit()) continue
            // Marked vowels map back to their base letter, and ü becomes v: "lǚ" gives "lv".
            val base = toneMarks.entries.firstOrNull { c in it.value }?.key ?: c
            append(if (base == 'ü') 'v' else base)
        }
    }

    /** 数字声调 → 声调符号："ma3" → "mǎ"，"lv4" → "lǜ"；不带数字的音节原样返回（v 换成 ü）。 */
    fun numericToToneMark(s: String): String = Regex("([a-zA-Züv]+)([0-5]?)").replace(s) { m ->
        val syllable = m.groupValues[1].replace('v', 'ü')
        // A missing digit, 0 or 5 gives a plain syllable. Example: "hao3" has 'a' at index 1,
        // which becomes "ǎ", so the result is "hǎo"; "gui4" has no a, e or "ou", so the last vowel
        // i takes the mark and the result is "guì".
        val tone = m.groupValues[2].toIntOrNull() ?: 0
        if (tone !in 1..4) return@replace syllable
        // a and e always take the mark; in "ou" it goes on o; otherwise on the last vowel.
        val i = syllable.indexOfFirst { it == 'a' || it == 'e' }.takeIf { it >= 0 }
            ?: syllable.indexOf("ou").takeIf { it >= 0 }
            ?: syllable.indexOfLast { it in toneMarks }
        if (i < 0) syllable else syllable.replaceRange(i, i + 1, toneMarks.getValue(syllable[i])[tone - 1].toString())
    }
}
