package com.jalvalor.dazi_app.core.service

import kotlinx.serialization.Serializable

/**
 * Holds course models; Instruction's defaults let JSON omit any of its fields.
 */
object CourseService {

    // --- Models ---

    @Serializable
    data class Instruction(
        val chapterId: String = "",
        val index: Int = 0,
        val highlights: List<String> = emptyList(),
        val text: List<String> = emptyList(),
        val detail: String? = null
    )

}
