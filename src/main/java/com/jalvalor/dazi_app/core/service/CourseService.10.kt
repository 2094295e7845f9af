package com.jalvalor.dazi_app.core.service

import com.jalvalor.dazi_app.core.model.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every result field defaults to an empty string, so a response missing any key still decodes;
 * lesson_id and chapter_id map snake_case serialized keys.
 */
object CourseService {

    // Serializable data holder for lesson submission results.
    @Serializable
    data class SubmitLessonResult(
        @SerialName("lesson_id") @Serializable(with = FlexibleStringSerializer::class) val lessonId: String = "",
        @SerialName("chapter_id") @Serializable(with = FlexibleStringSerializer::class) val chapterId: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val accuracy: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val duration: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val speed: String = "",
    )
}
