package com.jalvalor.dazi_app.features.practice

/** A writer question: its key, the answer options and the audio. */
internal data class WriterQuestion(
    val key: String,
    val options: List<String>,
    val audio: String
)
