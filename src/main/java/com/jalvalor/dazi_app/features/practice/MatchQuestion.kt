/*
 * Serializable question record; every field has a default, so a payload that omits a key still
 * decodes.
 */
package com.jalvalor.dazi_app.features.practice

import kotlinx.serialization.Serializable

@Serializable
data class MatchQuestion(
    val text: String = "",
    val answer: String = "",
    val options: List<String> = emptyList(),
    val audio1: List<String>? = null,
    val audio2: String? = null
)
