/*
 * Serializable tone with text and audio lists, all defaulting to empty.
 */
package com.jalvalor.dazi_app.features.practice

import kotlinx.serialization.Serializable

@Serializable
internal data class SyllableRow(
    val tone: String = "",
    val text: List<String> = emptyList(),
    val audio: List<String> = emptyList(),
) {
    /**
     * Recomputed on each read: tone "3" with audio ["a","b"] gives "3ab".
     */
    val id: String get() = tone + audio.joinToString("")
}
