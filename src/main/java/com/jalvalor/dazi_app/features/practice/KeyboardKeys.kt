/*
 * Defines a five-row keyboard layout as KeyCap lists, flattens it into all and indexes it by code
 * in byCode. Typed characters are resolved to the key codes that produce them, and a shifted
 * character gets the Shift key on the opposite hand added. parseKeyFormat splits text around
 * bracketed single-key markers, and getNumberPadCode maps main-keyboard codes to numpad codes.
 * Every lookup scans all in row order, so when a character appears on several caps, the earlier
 * cap wins.
 */
package com.jalvalor.dazi_app.features.practice

/**
 * 键盘按键数据：各行键帽定义，以及按字符查找按键码的工具方法。
 */
object KeyboardKeys {
    /**
     * char holds either a run of plain text or a single lowercased key character, and isKey tells
     * which of the two it is.
     */
    data class TextToken(val char: String, val isKey: Boolean)

    /**
     * The unshifted and shifted character lists also carry full-width punctuation, such as "（" on
     * Digit9, so Chinese punctuation resolves to the same physical key; side decides which Shift
     * getCodeByKey pairs with it.
     */
    val row1: List<KeyCap> = listOf(
        KeyCap("Backquote", listOf("`", "·"), listOf("~"), "`", "~", side = KeySide.LEFT),
        KeyCap("Digit1", listOf("1"), listOf("!", "！"), "1", "!", side = KeySide.LEFT),
        KeyCap("Digit2", listOf("2"), listOf("@"), "2", "@", side = KeySide.LEFT),
        KeyCap("Digit3", listOf("3"), listOf("#"), "3", "#", side = KeySide.LEFT),
        KeyCap("Digit4", listOf("4"), listOf("$"), "4", "$", side = KeySide.LEFT),
        KeyCap("Digit5", listOf("5"), listOf("%"), "5", "%", side = KeySide.LEFT),
        KeyCap("Digit6", listOf("6"), listOf("^", "…"), "6", "^", side = KeySide.RIGHT),
        KeyCap("Digit7", listOf("7"), listOf("&"), "7", "&", side = KeySide.RIGHT),
        KeyCap("Digit8", listOf("8"), listOf("*"), "8", "*", side = KeySide.RIGHT),
        KeyCap("Digit9", listOf("9"), listOf("(", "（"), "9", "(", side = KeySide.RIGHT),
        KeyCap("Digit0", listOf("0"), listOf(")", "）"), "0", ")", side = KeySide.RIGHT),
        KeyCap("Minus", listOf("-"), listOf("_", "—"), "-", "_", side = KeySide.RIGHT),
        KeyCap("Equal", listOf("="), listOf("+"), "=", "+", side = KeySide.RIGHT),
        KeyCap("Backspace", listOf("Backspace"), display = "back", width = 1.56f, side = KeySide.RIGHT),
    )

    /**
     * Tab lists both "\t" and the literal name "Tab" as characters, so either form finds this cap.
     */
    val row2: List<KeyCap> = listOf(
        KeyCap("Tab", listOf("\t", "Tab"), display = "tab", width = 1.56f, side = KeySide.LEFT),
        letter("q", KeySide.LEFT),
        letter("w", KeySide.LEFT),
        letter("e", KeySide.LEFT),
        letter("r", KeySide.LEFT),
        letter("t", KeySide.LEFT),
        letter("y", KeySide.RIGHT),
        letter("u", KeySide.RIGHT),
        letter("i", KeySide.RIGHT),
        letter("o", KeySide.RIGHT),
        letter("p", KeySide.RIGHT),
        KeyCap("BracketLeft", listOf("[", "【"), listOf("{"), "[", "{", side = KeySide.RIGHT),
        KeyCap("BracketRight", listOf("]", "】"), listOf("}"), "]", "}", side = KeySide.RIGHT),
        KeyCap("Backslash", listOf("\\", "、"), listOf("|"), "\\", "|", side = KeySide.RIGHT),
    )

    val row3: List<KeyCap> = listOf(
        KeyCap("CapsLock", listOf("CapsLock"), display = "caps", width = 1.82f, side = KeySide.LEFT),
        letter("a", KeySide.LEFT),
        letter("s", KeySide.LEFT),
        letter("d", KeySide.LEFT),
        letter("f", KeySide.LEFT),
        letter("g", KeySide.LEFT),
        letter("h", KeySide.RIGHT),
        letter("j", KeySide.RIGHT),
        letter("k", KeySide.RIGHT),
        letter("l", KeySide.RIGHT),
        KeyCap("Semicolon", listOf(";", "；"), listOf(":", "："), ";", ":", side = KeySide.RIGHT),
        KeyCap("Quote", listOf("'", "‘", "’"), listOf("\"", "“", "”"), "'", "\"", side = KeySide.RIGHT),
        KeyCap("Enter", listOf("\n", "Enter"), display = "enter", width = 1.82f, side = KeySide.RIGHT),
    )

    val row4: List<KeyCap> = listOf(
        KeyCap("ShiftLeft", listOf("ShiftLeft"), display = "shift", width = 2.44f, side = KeySide.LEFT),
        letter("z", KeySide.LEFT),
        letter("x", KeySide.LEFT),
        letter("c", KeySide.LEFT),
        letter("v", KeySide.LEFT),
        letter("b", KeySide.LEFT),
        letter("n", KeySide.RIGHT),
        letter("m", KeySide.RIGHT),
        KeyCap("Comma", listOf(",", "，"), listOf("<", "《"), ",", "<", side = KeySide.RIGHT),
        KeyCap("Period", listOf(".", "。"), listOf(">", "》"), ".", ">", side = KeySide.RIGHT),
        KeyCap("Slash", listOf("/"), listOf("?", "？"), "/", "?", side = KeySide.RIGHT),
        KeyCap("ShiftRight", listOf("ShiftRight"), display = "shift", width = 2.44f, side = KeySide.RIGHT),
    )

    /**
     * Modifier caps here list no characters and so are never matched by character lookups. rows,
     * all and byCode below are built from these row properties, so the rows must stay declared
     * above them, because object properties initialize top to bottom.
     */
    val row5: List<KeyCap> = listOf(
        KeyCap("ControlLeft", display = "ctrl", side = KeySide.LEFT),
        KeyCap("AltLeft", display = "alt", side = KeySide.LEFT),
        KeyCap("MetaLeft", display = "win", width = 1.64f, side = KeySide.LEFT),
        KeyCap("Space", listOf(" "), display = "", width = 9.11f, side = KeySide.LEFT),
        KeyCap("MetaRight", display = "win", width = 1.64f, side = KeySide.RIGHT),
        KeyCap("AltRight", display = "alt", side = KeySide.RIGHT),
        KeyCap("ControlRight", display = "ctrl", side = KeySide.RIGHT),
    )

    /** 所有行。 */
    val rows: List<List<KeyCap>> = listOf(row1, row2, row3, row4, row5)

    /** 所有按键（扁平），用于按键码/值定位。 */
    val all: List<KeyCap> = rows.flatten()

    /** 按代码定位按键。 */
    val byCode: Map<String, KeyCap> = all.associateBy { it.code }

    /**
     * 功能键的按键码集合。
     */
    val cancelKeys: Set<String> = setOf(
        "Tab", "CapsLock",
        "ShiftLeft", "ShiftRight",
        "ControlLeft", "ControlRight",
        "MetaLeft", "MetaRight",
        "AltLeft", "AltRight",
        "Enter", "Backspace", "Delete",
        "ArrowUp", "ArrowDown", "ArrowLeft", "ArrowRight",
        "Space",
    )

    /** 字母键：按键码为 "Key" + 大写字母，shift 后为大写字母。 */
    private fun letter(c: String, side: KeySide): KeyCap = KeyCap(
        code = "Key" + c.uppercase(),
        keys = listOf(c),
        shifted = listOf(c.uppercase()),
        display = c.uppercase(),
        side = side,
    )

    /**
     * 根据字符获取按键码列表。
     * 先规范化，再依次匹配 shifted（附带对侧 Shift）、空白特殊字符、keys。
     */
    fun getCodeByKey(key: String): List<String> {
        // Empty input yields a one-element list holding "", the same shape as the not-found result
        // at the end.
        if (key.isEmpty()) return listOf("")
        // Both the raw key and its normalized form are tried in each match below.
        val normalized = PinyinData.normalizeString(key)

        // 优先匹配 shifted
        val inShifted = all.firstOrNull { it.shifted.contains(key) || it.shifted.contains(normalized) }
        // A shifted match is checked before anything else. For example, "A" is found in KeyA's
        // shifted list, and KeyA is on the LEFT side, so the result is ["ShiftRight", "KeyA"].
        if (inShifted != null) {
            // The Shift key is taken from the opposite hand: left-side caps get ShiftRight, and
            // right-side caps get ShiftLeft.
            val modifierCode = if (inShifted.side == KeySide.LEFT) "ShiftRight" else "ShiftLeft"
            return listOf(modifierCode, inShifted.code)
        }

        // 特殊字符
        when (normalized) {
            " " -> return listOf("Space")
            "\n" -> return listOf("Enter")
            "\t" -> return listOf("Tab")
        }

        // 从 keys 匹配（含小写形式）
        val candidate = normalized.lowercase()
        // This step is reached only when no shifted list matched and the input was not space,
        // newline or tab. The raw, normalized and lowercased forms are tried, and the first cap in
        // row order wins; for example, "，" returns ["Comma"].
        val found = all.firstOrNull { key in it.keys || normalized in it.keys || candidate in it.keys }
        if (found != null) return listOf(found.code)

        // An unmatched character returns [""] instead of an empty list.
        return listOf("")
    }

    /** 根据字符返回第一个匹配的键帽。 */
    fun getKeyInfo(key: String): KeyCap? {
        val normalized = PinyinData.normalizeString(key)
        // Unlike getCodeByKey, a single pass checks each cap's keys and shifted lists together, so
        // the first cap in row order that matches either list is returned. Whitespace still
        // resolves, because " ", "\n" and "\t" appear in the keys of Space, Enter and Tab. Null
        // means nothing matched.
        return all.firstOrNull { keyCap ->
            key in keyCap.keys || normalized in keyCap.keys || normalized.lowercase() in keyCap.keys ||
                key in keyCap.shifted || normalized in keyCap.shifted
        }
    }

    /** 特殊字符转换。 */
    fun convertChar(key: String): String = when (key) {
        " " -> "Space"
        "\n" -> "Enter"
        "\t" -> "Tab"
        else -> key
    }

    /**
     * 解析键盘格式 [x] 为按键 token 列表（拆成普通段与按键段）。
     */
    fun parseKeyFormat(text: String): List<TextToken> {
        val result = mutableListOf<TextToken>()
        var buffer = ""
        var i = 0
        while (i < text.length) {
            // Only exactly three characters, "[", one character and "]", form a key token. Longer
            // brackets such as "[ab]" stay as plain text, and i + 2 < length guarantees the
            // closing index exists.
            if (text[i] == '[' && i + 2 < text.length && text[i + 2] == ']') {
                if (buffer.isNotEmpty()) {
                    result.add(TextToken(buffer, false))
                    buffer = ""
                }
                // Pending plain text is flushed first, so order is preserved: "ab[X]c" gives
                // ("ab", false), ("x", true), ("c", false).
                result.add(TextToken(text[i + 1].toString().lowercase(), true))
                i += 3
                continue
            }
            buffer += text[i]
            i += 1
        }
        // Trailing plain text is emitted after the loop, and an empty input returns an empty list.
        if (buffer.isNotEmpty()) result.add(TextToken(buffer, false))
        return result
    }

    /** 将主键盘码转换为小键盘代码（0-9及特殊符号/特殊功能键）。 */
    fun getNumberPadCode(codes: List<String>): List<String> {
        if (codes.isEmpty()) return codes

        // 检查是否被 shift
        if (codes.size == 2 && codes[0].startsWith("Shift")) {
            val keyCode = codes[1]
            return when (keyCode) {
                "Digit8" -> listOf("NumpadMultiply") // *
                "Equal" -> listOf("NumpadAdd") // +
                else -> codes
            }
        }

        // 直接的按键码映射
        return codes.map { c ->
            when {
                // Each code is mapped on its own, so "Digit5" becomes "Numpad5". Codes without a
                // numpad twin, including "", pass through unchanged.
                c.startsWith("Digit") -> "Numpad${c.removePrefix("Digit")}"
                c == "Period" -> "NumpadDecimal"
                c == "Slash" -> "NumpadDivide"
                c == "Minus" -> "NumpadSubtract"
                c == "Equal" -> "NumpadAdd"
                c == "Enter" -> "NumpadEnter"
                else -> c
            }
        }
    }
}
