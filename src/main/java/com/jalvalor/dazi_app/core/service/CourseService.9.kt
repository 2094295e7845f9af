package com.jalvalor.dazi_app.core.service

import com.jalvalor.dazi_app.core.model.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property below has a default, so JSON that omits a key still decodes instead of failing.
 */
object CourseService {

    // ---------------------------------------------------------------------------
    // Data models
    // ---------------------------------------------------------------------------

    @Serializable
    data class Package(
        @Serializable(with = FlexibleStringSerializer::class)
        val name: String = "",
        @Serializable(with = FlexibleStringSerializer::class)
        val icon: String = "",
        @SerialName("course_list") val courseList: List<String> = listOf()
    )

    /**
     * A step missing onFail or onSuccess decodes them as null, while other absent fields become
     * empty or zero.
     */
    @Serializable
    data class PracticeStep(
        val chapterId: String = "",
        val index: Int = 0,
        val text: List<String> = listOf(),
        val onFail: String? = null,
        val onSuccess: String? = null,
    )

}
