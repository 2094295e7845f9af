package com.jalvalor.dazi_app.app

/** 跳到题库练习页面所需的参数。 */
data class PracticeRouteParams(
    val lessonId: String,
    val chapterId: String? = null,
    val categoryId: String? = null,
    val packageName: String? = null,
    val from: String? = null,
    val speedTestType: Int? = null,
    val lessonTitle: String? = null,
)
