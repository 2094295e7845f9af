package com.jalvalor.dazi_app.core.service

import com.jalvalor.dazi_app.core.model.FlexibleDoubleSerializer
import com.jalvalor.dazi_app.core.model.FlexibleIntSerializer
import com.jalvalor.dazi_app.core.model.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Summary and SummaryContinueLesson default every field, so a missing key decodes to null, 0, 0.0,
 * an empty string or false instead of failing.
 */
object CourseService {
    /**
     * 练习汇总：继续学习的课时、已练习数、未练习数与练习率。
     */
    @Serializable
    data class Summary(
        @SerialName("continue_lesson") val continueLesson: SummaryContinueLesson? = null,
        @SerialName("practice_total")
        @Serializable(with = FlexibleIntSerializer::class)
        val practiceTotal: Int = 0,
        @SerialName("un_practice_total")
        @Serializable(with = FlexibleIntSerializer::class)
        val unPracticeTotal: Int = 0,
        @SerialName("practice_rate")
        @Serializable(with = FlexibleDoubleSerializer::class)
        val practiceRate: Double = 0.0
    )

    /**
     * ContinueLesson。
     *
     * 字段对应 `lesson_id` / `lesson_title` / `is_locked`。
     * 无 continue_lesson 时为 null。
     */
    @Serializable
    data class SummaryContinueLesson(
        @SerialName("lesson_id")
        @Serializable(with = FlexibleStringSerializer::class)
        val lessonId: String = "",
        @SerialName("lesson_title")
        @Serializable(with = FlexibleStringSerializer::class)
        val lessonTitle: String = "",
        @SerialName("is_locked") val isLocked: Boolean = false
    )

    @Serializable
    class TestStep(
        val chapterId: String,
        val index: Int,
        val text: List<String>,
        val contentType: Int?,
        val goalSpeed: Double?,
        val maxDuration: Double?,
        val minAccuracy: Double?,
        val minSpeed: Double?,
        val onFail: String,
        val onSuccess: String,
        val persistentKey: String,
        val pinyin: List<List<String>>,
        val proficiency: Int?,
    )

}
