package com.jalvalor.dazi_app.core.service

import com.jalvalor.dazi_app.core.model.FlexibleDoubleSerializer
import kotlinx.serialization.Serializable

/**
 * Every TestStep field has a default, so kotlinx.serialization still decodes objects missing any
 * key; absent thresholds stay null rather than zero, keeping unset apart from a real 0.0 limit.
 */
object CourseService {

    // region DTOs

    // One test step: its chapter, text, pinyin and scoring thresholds.
    @Serializable
    data class TestStep(
        val chapterId: String = "",
        val index: Int = 0,
        val text: List<String> = emptyList(),
        val contentType: Int? = null,
        @Serializable(with = FlexibleDoubleSerializer::class)
        val goalSpeed: Double? = null,
        @Serializable(with = FlexibleDoubleSerializer::class)
        val maxDuration: Double? = null,
        @Serializable(with = FlexibleDoubleSerializer::class)
        val minAccuracy: Double? = null,
        @Serializable(with = FlexibleDoubleSerializer::class)
        val minSpeed: Double? = null,
        val onFail: String? = null,
        val onSuccess: String? = null,
        val persistentKey: String? = null,
        @Serializable(with = PinyinTuplesSerializer::class)
        val pinyin: List<List<String>>? = null,
        val proficiency: Int? = null,
    )

}
