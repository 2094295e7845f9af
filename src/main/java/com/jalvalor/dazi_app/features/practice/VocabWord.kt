/*
 * Serializable vocabulary entry; every field has a default, so decoding still succeeds when keys
 * are missing, leaving word empty and the rest null.
 */
package com.jalvalor.dazi_app.features.practice

import kotlinx.serialization.Serializable

@Serializable
data class VocabWord(
    val word: String = "",
    val pronun: String? = null,
    val translation: String? = null,
    val audio: String? = null
)
