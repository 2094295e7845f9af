package com.jalvalor.dazi_app.core.service

import com.jalvalor.dazi_app.core.model.FlexibleDoubleSerializer
import com.jalvalor.dazi_app.core.model.FlexibleIntSerializer
import com.jalvalor.dazi_app.core.model.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object CourseService {

    /**
     * Every property has a default, so a missing key decodes to "", 0, false or null instead of
     * failing. instruction, practice and test stay null when absent, which is distinct from an
     * empty list. Each id has two private slots, one per wire name, so either key spelling is
     * accepted.
     */
    @Serializable
    data class LessonDetail(
        @Serializable(with = FlexibleStringSerializer::class) val courseName: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val description: String = "",
        @SerialName("chapter_id") @Serializable(with = FlexibleStringSerializer::class) private val chapterIdSnake: String = "",
        @SerialName("chapterId") @Serializable(with = FlexibleStringSerializer::class) private val chapterIdCamel: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val courseId: String = "",
        @SerialName("lesson_id") @Serializable(with = FlexibleStringSerializer::class) private val lessonIdSnake: String = "",
        @SerialName("lessonId") @Serializable(with = FlexibleStringSerializer::class) private val lessonIdCamel: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val title: String = "",
        @Serializable(with = FlexibleIntSerializer::class) val type: Int = 0,
        @Serializable(with = FlexibleStringSerializer::class) val levelId: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val key: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val text: String = "",
        @Serializable(with = FlexibleIntSerializer::class) val contentType: Int = 0,
        @Serializable(with = FlexibleStringSerializer::class) val detail: String = "",
        @Serializable(with = FlexibleIntSerializer::class) val proficiency: Int = 0,
        @Serializable(with = FlexibleDoubleSerializer::class) val goalSpeed: Double = 0.0,
        @Serializable(with = FlexibleDoubleSerializer::class) val minSpeed: Double = 0.0,
        @Serializable(with = FlexibleDoubleSerializer::class) val maxDuration: Double = 0.0,
        @Serializable(with = FlexibleDoubleSerializer::class) val minAccuracy: Double = 0.0,
        @Serializable(with = FlexibleIntSerializer::class) val status: Int = 0,
        @SerialName("next_lesson_id") @Serializable(with = FlexibleStringSerializer::class) private val nextLessonIdSnake: String = "",
        @SerialName("nextLessonId") @Serializable(with = FlexibleStringSerializer::class) private val nextLessonIdCamel: String = "",
        @Serializable(with = FlexibleIntSerializer::class) val practiceTotal: Int = 0,
        val isLocked: Boolean = false,
        @Serializable(with = FlexibleStringSerializer::class) val pinyin: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val pinyinTone: String = "",
        val instruction: List<Instruction>? = null,
        val practice: List<PracticeStep>? = null,
        val test: List<TestStep>? = null
    ) {
        // Ids may arrive in snake_case or camelCase; the snake_case value wins when present.
        val chapterId: String get() = if (chapterIdSnake.isEmpty()) chapterIdCamel else chapterIdSnake
        // An empty snake_case value counts as absent. For example, {"lesson_id":"","lessonId":"7"}
        // gives "7", and the result is "" only when both are empty.
        val lessonId: String get() = if (lessonIdSnake.isEmpty()) lessonIdCamel else lessonIdSnake
        // These getters have no backing field, so they are not serialized back out. Encoding
        // writes only the two private wire keys.
        val nextLessonId: String get() = if (nextLessonIdSnake.isEmpty()) nextLessonIdCamel else nextLessonIdSnake
    }
}
