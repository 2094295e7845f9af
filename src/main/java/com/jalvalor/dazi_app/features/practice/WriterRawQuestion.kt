package com.jalvalor.dazi_app.features.practice

import kotlinx.serialization.Serializable

/** Serialized form of a writer question. */
@Serializable
internal data class WriterRawQuestion(
    val key: String = "",
    val options: List<String> = emptyList(),
    val audio: String = ""
)
