package com.jalvalor.dazi_app.core.service

import com.jalvalor.dazi_app.core.model.FlexibleDoubleSerializer
import com.jalvalor.dazi_app.core.model.FlexibleIntSerializer
import com.jalvalor.dazi_app.core.model.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Holds the course models only. In LessonDetail no property has a default, so decoding fails
 * unless the JSON carries every key, including both id spellings (for example "chapter_id" and
 * "chapterIdCamel").
 */
object CourseService{
    /**
     * Every property has a default, so a missing key decodes as "", 0, 0.0 or false rather than
     * failing. All fields except is_locked go through the Flexible serializers; is_locked uses the
     * standard Boolean decoding.
     */
    @Serializable
    data class Lesson(
        @SerialName("lesson_id") @Serializable(with = FlexibleStringSerializer::class) val lessonId: String = "",
        @SerialName("lesson_title") @Serializable(with = FlexibleStringSerializer::class) val lessonTitle: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val path: String = "",
        @SerialName("credit_total") @Serializable(with = FlexibleIntSerializer::class) val creditTotal: Int = 0,
        @Serializable(with = FlexibleDoubleSerializer::class) val duration: Double = 0.0,
        @Serializable(with = FlexibleDoubleSerializer::class) val speed: Double = 0.0,
        @Serializable(with = FlexibleDoubleSerializer::class) val accuracy: Double = 0.0,
        @Serializable(with = FlexibleIntSerializer::class) val status: Int = 0,
        @SerialName("is_locked") val isLocked: Boolean = false
    )

    // --- 1. MAIN DATA MODEL ---
    @Serializable
    class LessonDetail(
        // Flat / metadata fields
        val courseName: String,

        val description: String,

        @SerialName("chapter_id")
        val chapterIdSnake: String,

        val chapterIdCamel: String,

        @SerialName("course_id")
        val courseId: String,

        @SerialName("lesson_id")
        val lessonIdSnake: String,

        val lessonIdCamel: String,

        val title: String,

        val type: Int,

        @SerialName("level_id")
        val levelId: String,

        val key: String,

        val text: String,

        @SerialName("content_type")
        val contentType: Int,

        val detail: String,

        val proficiency: Int,

        @SerialName("goal_speed")
        val goalSpeed: Double,

        @SerialName("min_speed")
        val minSpeed: Double,

        @SerialName("max_duration")
        val maxDuration: Double,

        @SerialName("min_accuracy")
        val minAccuracy: Double,

        val status: Int,

        @SerialName("next_lesson_id")
        val nextLessonIdSnake: String,

        val nextLessonIdCamel: String,

        @SerialName("practice_total")
        val practiceTotal: Int,

        @SerialName("is_locked")
        val isLocked: Boolean,

        val pinyin: String,
        val pinyinTone: String,

        // ───────────────────────────────
        // Dynamic steps packed into the main class
        // ───────────────────────────────

        val instruction: List<Instruction>,

        val practice: List<PracticeStep>,

        val test: List<TestStep>
    )
}
