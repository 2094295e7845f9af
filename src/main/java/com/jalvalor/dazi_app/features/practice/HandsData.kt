/*
 * Holds a fixed table of where a hand image goes for each key code, plus the rule that turns a key
 * code into that image's asset path. HandsOverlay looks up a key's Position here, turns the
 * percentages into dp offsets inside its own box, and loads the image from svgUrl. The "Right" and
 * "Left" entries are not keys: they place the opposite, idle hand when only one key is
 * highlighted. A code that is not in the table is not drawn.
 */
package com.jalvalor.dazi_app.features.practice

/**
 * Static hand-finger image placements. Each key maps to a top/x of a hand SVG.
 */
object HandsData {
    /**
     * top and x are percentages of the overlay's height and width. When fromRight is true, x is
     * measured from the right edge and the hand's own width is subtracted as well, so the image's
     * right side sits x percent in from that edge.
     */
    data class Position(val top: Float, val x: Float, val fromRight: Boolean)

    /**
     * Lookups are exact and case-sensitive. A code that is not listed returns null, and the
     * overlay skips it.
     */
    val positions: Map<String, Position> = mapOf(
        "Right" to Position(48f, 8f, true),
        "Left" to Position(48f, -3f, false),
        "KeyQ" to Position(30f, -4f, false),
        "KeyW" to Position(30f, -4f, false),
        "KeyE" to Position(30f, -3f, false),
        "KeyR" to Position(30f, -2f, false),
        "KeyT" to Position(30f, 1f, false),
        "KeyY" to Position(30f, 12f, true),
        "KeyU" to Position(30f, 9f, true),
        "KeyI" to Position(30f, 9f, true),
        "KeyO" to Position(30f, 7f, true),
        "KeyP" to Position(30f, 1f, true),
        // A 行
        "KeyA" to Position(48f, -6f, false),
        "KeyS" to Position(48f, -6f, false),
        "KeyD" to Position(48f, -6f, false),
        "KeyF" to Position(48f, -6f, false),
        "KeyG" to Position(48f, -3f, false),
        "KeyH" to Position(48f, 10f, true),
        "KeyJ" to Position(48f, 8f, true),
        "KeyK" to Position(48f, 7f, true),
        "KeyL" to Position(48f, 7f, true),
        // Z 行
        "KeyZ" to Position(45f, 1f, false),
        "KeyX" to Position(45f, 2f, false),
        "KeyC" to Position(45f, 12f, false),
        "KeyV" to Position(45f, -4f, false),
        "KeyB" to Position(45f, -2f, false),
        "KeyN" to Position(45f, 7f, true),
        "KeyM" to Position(45f, 5f, true),
        // 数字行
        "Backquote" to Position(7f, -18f, false),
        "Digit1" to Position(7f, -12f, false),
        "Digit2" to Position(7f, -6f, false),
        "Digit3" to Position(7f, -4f, false),
        "Digit4" to Position(7f, -2f, false),
        "Digit5" to Position(7f, 1f, false),
        "Digit6" to Position(7f, 16f, true),
        "Digit7" to Position(7f, 12f, true),
        "Digit8" to Position(7f, 3f, true),
        "Digit9" to Position(7f, 3f, true),
        "Digit0" to Position(7f, -5f, true),
        "Minus" to Position(7f, -5f, true),
        "Equal" to Position(7f, -7f, true),
        // 右侧符号 / 其他
        "BracketLeft" to Position(30f, 7f, true),
        "BracketRight" to Position(30f, -6f, true),
        "Semicolon" to Position(48f, 6f, true),
        "Quote" to Position(48f, 8f, true),
        "Comma" to Position(45f, 5f, true),
        "Period" to Position(45f, 1f, true),
        "Slash" to Position(48f, 13f, true),
        "Backslash" to Position(30f, -12f, true),
        "Space" to Position(48f, 41f, false),
        "ShiftLeft" to Position(48f, -3f, false),
        "ShiftRight" to Position(48f, 5f, true),
        "Tab" to Position(48f, 2f, false),
        "Enter" to Position(65f, 2f, true),
    )

    /**
     * Key codes whose SVG file uses a lowercase "k" prefix:
     * only b/c/k/s/v/x use the lowercase-k rename.
     */
    private val lowercaseKFiles = setOf("KeyB", "KeyC", "KeyK", "KeyS", "KeyV", "KeyX")

    /** Resolve the SVG asset URL for a key code. */
    fun svgUrl(code: String): String {
        // Only the six listed codes are rewritten, by replacing the first character with "k". For
        // example, "KeyB" becomes "keyB", while "KeyA" is used unchanged.
        val file = if (code in lowercaseKFiles) "k${code.drop(1)}" else code
        return "${PracticeCDN.HANDS_SVG}/$file.svg"
    }
}
