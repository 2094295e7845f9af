package com.jalvalor.dazi_app.core.service

import com.jalvalor.dazi_app.core.model.FlexibleIntSerializer
import com.jalvalor.dazi_app.core.model.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every CourseList field has a default, so a payload missing any key still decodes: blank strings,
 * categoryId 0, no courses, null summary.
 */
object CourseService {

    // A course list's title, image, description, category, courses and summary.
    @Serializable
    data class CourseList(
        @Serializable(with = FlexibleStringSerializer::class)
        val title: String = "",
        @Serializable(with = FlexibleStringSerializer::class)
        val image: String = "",
        @Serializable(with = FlexibleStringSerializer::class)
        val description: String = "",
        @SerialName("category_id") @Serializable(with = FlexibleIntSerializer::class)
        val categoryId: Int = 0,
        val courses: List<Course> = emptyList(),
        val summary: Summary? = null
    )
}
