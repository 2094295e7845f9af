package com.jalvalor.dazi_app.core.service

import com.jalvalor.dazi_app.core.model.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable data types for chapters and courses.
 */
object CourseService {

    /**
     * Absent JSON keys decode to empty strings instead of failing.
     */
    @Serializable
    data class Chapter(
        @SerialName("chapter_id") val chapterId: String = "",
        @SerialName("lesson_id") val lessonId: String = "",
        val title: String = "",
    )

    /**
     * Every field has a default, so a payload without a key still decodes; missing lessons yields
     * an empty list.
     */
    @Serializable
    data class Course(
        @SerialName("course_id") @Serializable(with = FlexibleStringSerializer::class) val courseId: String = "",
        @SerialName("course_title") @Serializable(with = FlexibleStringSerializer::class) val courseTitle: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val icon: String = "",
        val lessons: List<Lesson> = emptyList(),
    )

}
