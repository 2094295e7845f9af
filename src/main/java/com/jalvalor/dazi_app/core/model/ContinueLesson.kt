package com.jalvalor.dazi_app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ContinueLesson。
 *
 * 字段对应 `lesson_id` / `lesson_title` / `is_locked`。
 * 无 continue_lesson 时为 null；FALLBACK 是未登录时的空值。
 */
@Serializable
data class ContinueLesson(
    @SerialName("lesson_id")
    @Serializable(with = FlexibleStringSerializer::class)
    val lessonId: String = "",
    @SerialName("lesson_title")
    @Serializable(with = FlexibleStringSerializer::class)
    val lessonTitle: String = "",
    @SerialName("is_locked") val isLocked: Boolean = false
) {
    companion object {
        val FALLBACK = ContinueLesson()
    }
}
