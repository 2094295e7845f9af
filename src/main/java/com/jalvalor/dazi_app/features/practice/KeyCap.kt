/*
 * Holds one key cap's code, typed and shifted characters, labels, relative width and hand; label
 * and fr expose the display and width arguments.
 */
package com.jalvalor.dazi_app.features.practice

/**
 * 一个键帽：按键码、直接打出的字符、Shift 后的字符、主标签、Shift 标签（显示在主标签上方）、相对宽度与所属的手。
 */
class KeyCap(
    val code: String,
    val keys: List<String> = emptyList(),
    val shifted: List<String> = emptyList(),
    display: String = "",
    val subLabel: String? = null,
    width: Float = 1f,
    val side: KeySide,
) {
    val label: String = display
    val fr: Float = width
}
