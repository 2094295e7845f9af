package com.jalvalor.dazi_app.core.service

import kotlinx.serialization.Serializable

/**
 * The paired snake and camel id fields are private, so outside code cannot read them, but they are
 * still serialized. With no defaults, every field is required, and the step lists may be null but
 * not missing.
 */
class CourseService {

    // Carries one lesson's fields and its instruction, practice and test steps.
    @Serializable
    data class LessonDetail(
        val courseName: String,
        val description: String,
        private val chapterIdSnake: String,
        private val chapterIdCamel: String,
        val courseId: String,
        private val lessonIdSnake: String,
        private val lessonIdCamel: String,
        val title: String,
        val type: Int,
        val levelId: String,
        val key: String,
        val text: String,
        val contentType: Int,
        val detail: String,
        val proficiency: Int,

        val goalSpeed: Double,
        val minSpeed: Double,
        val maxDuration: Double,
        val minAccuracy: Double,

        val status: Int,
        private val nextLessonIdSnake: String,
        private val nextLessonIdCamel: String,

        val practiceTotal: Int,
        val isLocked: Boolean,
        val pinyin: String,
        val pinyinTone: String,

        val instruction: List<Instruction>?,
        val practice: List<PracticeStep>?,
        val test: List<TestStep>?,
    )
}
