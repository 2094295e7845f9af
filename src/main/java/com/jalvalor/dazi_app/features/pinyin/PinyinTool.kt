/*
 * Holds one tool entry's display text, its course id, its lessons, and which lesson opens first.
 */
package com.jalvalor.dazi_app.features.pinyin

import com.jalvalor.dazi_app.core.service.CourseService

data class PinyinTool(
    val title: String,
    val icon: String,
    val description: String,
    val lessonId: String,       // 进入后第一个显示的课
    val lessons: List<CourseService.Lesson>,
    val courseId: String,
)
