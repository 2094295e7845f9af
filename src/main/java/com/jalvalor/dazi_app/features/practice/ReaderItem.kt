/*
 * A serializable reading entry whose id joins key and audio, with empty-string defaults.
 */
package com.jalvalor.dazi_app.features.practice

import kotlinx.serialization.Serializable

/**
 * 朗读项
 */
@Serializable
internal data class ReaderItem(
    val key: String = "",
    val text: String = "",
    val audio: String = ""
) {
    val id: String get() = "$key$audio"
}
