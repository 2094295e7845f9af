package com.jalvalor.dazi_app.core.service

import com.jalvalor.dazi_app.core.model.FlexibleDoubleSerializer
import com.jalvalor.dazi_app.core.model.FlexibleIntSerializer
import com.jalvalor.dazi_app.core.model.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every scalar field has a default, so a missing key decodes as "", 0 or 0.0, and a missing id
 * reads the same as an empty one. Each snake/camel pair is decoded into two separate fields, so
 * callers must check both. level_id has no camelCase counterpart. isLocked is the only scalar
 * without a Flexible serializer, so it uses the plain Boolean decoder. instruction, practice and
 * test stay as raw JsonElement lists, so their content is not checked here. These three are null
 * when absent, which is not the same as an empty list.
 */
object CourseService {

    // Some ids are accepted under both a snake_case and a camelCase key.
    @Serializable
    class LessonDetail(
        @Serializable(with = FlexibleStringSerializer::class)
        val courseName: String = "",
        @Serializable(with = FlexibleStringSerializer::class)
        val description: String = "",
        @Serializable(with = FlexibleStringSerializer::class)
        @SerialName("chapter_id")
        val chapterIdSnake: String = "",
        @Serializable(with = FlexibleStringSerializer::class)
        val chapterId: String = "",
        @Serializable(with = FlexibleStringSerializer::class)
        val courseId: String = "",
        @Serializable(with = FlexibleStringSerializer::class)
        @SerialName("lesson_id")
        val lessonIdSnake: String = "",
        @Serializable(with = FlexibleStringSerializer::class)
        val lessonId: String = "",
        @Serializable(with = FlexibleStringSerializer::class)
        val title: String = "",
        @Serializable(with = FlexibleIntSerializer::class)
        val type: Int = 0,
        @Serializable(with = FlexibleStringSerializer::class)
        @SerialName("level_id")
        val levelId: String = "",
        @Serializable(with = FlexibleStringSerializer::class)
        val key: String = "",
        @Serializable(with = FlexibleStringSerializer::class)
        val text: String = "",
        @Serializable(with = FlexibleIntSerializer::class)
        @SerialName("content_type")
        val contentType: Int = 0,
        @Serializable(with = FlexibleStringSerializer::class)
        val detail: String = "",
        @Serializable(with = FlexibleIntSerializer::class)
        val proficiency: Int = 0,
        @Serializable(with = FlexibleDoubleSerializer::class)
        @SerialName("goal_speed")
        val goalSpeed: Double = 0.0,
        @Serializable(with = FlexibleDoubleSerializer::class)
        @SerialName("min_speed")
        val minSpeed: Double = 0.0,
        @Serializable(with = FlexibleDoubleSerializer::class)
        @SerialName("max_duration")
        val maxDuration: Double = 0.0,
        @Serializable(with = FlexibleDoubleSerializer::class)
        @SerialName("min_accuracy")
        val minAccuracy: Double = 0.0,
        @Serializable(with = FlexibleIntSerializer::class)
        val status: Int = 0,
        @Serializable(with = FlexibleStringSerializer::class)
        @SerialName("next_lesson_id")
        val nextLessonIdSnake: String = "",
        @Serializable(with = FlexibleStringSerializer::class)
        val nextLessonId: String = "",
        @Serializable(with = FlexibleIntSerializer::class)
        @SerialName("practice_total")
        val practiceTotal: Int = 0,
        @SerialName("is_locked")
        val isLocked: Boolean = false,
        @Serializable(with = FlexibleStringSerializer::class)
        val pinyin: String = "",
        @Serializable(with = FlexibleStringSerializer::class)
        @SerialName("pinyin_tone")
        val pinyinTone: String = "",
        val instruction: List<kotlinx.serialization.json.JsonElement>? = null,
        val practice: List<kotlinx.serialization.json.JsonElement>? = null,
        val test: List<kotlinx.serialization.json.JsonElement>? = null
    )
}
