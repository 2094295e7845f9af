package com.jalvalor.dazi_app.core.service

import com.jalvalor.dazi_app.core.model.FlexibleDoubleSerializer
import kotlinx.serialization.Serializable

object CourseService {

    /**
     * Every property has a default, so decoding accepts input missing any field. Absent optional
     * fields stay null rather than zero, and the three non-null fields fall back to empty or 0.
     */
    @Serializable
    data class TestStep(
        val chapterId: String = "",
        val index: Int = 0,
        val text: List<CharacterContent> = emptyList(),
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
        val pinyin: List<PinyinTuple>? = null,
        val proficiency: Int? = null
    )
}
