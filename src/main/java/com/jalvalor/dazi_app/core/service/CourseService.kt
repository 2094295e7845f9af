/*
 * Wraps the course endpoints of the PHP API as suspend functions and holds the serializable models
 * that their responses decode into. Each call builds a map body and posts it through
 * ApiClient.post to a fixed path with ApiBase.PHP. The function's declared return type fixes what
 * the response decodes as. Optional arguments are put into the body only when they are non-null,
 * so the key is left out instead of being sent empty. Every model field has a default, so a
 * missing key decodes to an empty string, zero, false, an empty list or null. The object keeps no
 * state between calls, so the functions can be called in any order.
 */
package com.jalvalor.dazi_app.core.service

import com.jalvalor.dazi_app.core.model.ContinueLesson
import com.jalvalor.dazi_app.core.model.FlexibleDoubleSerializer
import com.jalvalor.dazi_app.core.model.FlexibleIntSerializer
import com.jalvalor.dazi_app.core.model.FlexibleStringSerializer
import com.jalvalor.dazi_app.core.net.ApiBase
import com.jalvalor.dazi_app.core.net.ApiClient
import com.jalvalor.dazi_app.core.net.EmptyData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object CourseService {

    /**
     * A category groups packages. categoryId is decoded as an Int, but courseList takes its
     * categoryId as a String, so callers must convert it; for example, 3 is passed as "3".
     */
    @Serializable
    data class Category(
        @Serializable(with = FlexibleStringSerializer::class) val title: String = "",
        @SerialName("category_id") @Serializable(with = FlexibleIntSerializer::class) val categoryId: Int = 0,
        val packages: List<Package> = emptyList()
    )

    /**
     * This wrapper exists only because the category-list response nests its array under a
     * "categories" key. categoryList unwraps it, so this type stays private.
     */
    @Serializable
    private data class CategoryListResponse(
        val categories: List<Category> = emptyList()
    )

    suspend fun categoryList(): List<Category> {
        /**
         * The assigned type CategoryListResponse is what tells ApiClient.post which type to decode
         * into. The body is an empty map because this endpoint takes no filters.
         */
        val result: CategoryListResponse = ApiClient.post(
            path = "/mp/category-list",
            base = ApiBase.PHP,
            body = emptyMap<String, String>()
        )
        /**
         * If the response has no "categories" key, the default applies and this returns an empty
         * list rather than failing.
         */
        return result.categories
    }

    /**
     * Both filters are optional and independent. courseList("3") posts {"category_id":"3"}, and
     * courseList() with no arguments posts an empty body.
     */
    suspend fun courseList(categoryId: String? = null, packageName: String? = null): CourseList {
        // The map is mutable so that keys can be added one at a time, only for the arguments that
        // are non-null.
        val body = mutableMapOf<String, String>()
        categoryId?.let { body["category_id"] = it }
        packageName?.let { body["package_name"] = it }

        // No type argument is given here. The CourseList return type of the function is what
        // selects the decoded type.
        return ApiClient.post(
            path = "/mp/course-list-v2",
            base = ApiBase.PHP,
            body = body
        )
    }

    /**
     * coursePinyinLearn, coursePinyinPractise and courseSpeedTest differ only in their path. Each
     * sends an empty body and decodes into the same CourseList model that courseList uses.
     */
    suspend fun coursePinyinLearn(): CourseList {
        return ApiClient.post(
            path = "/mp/course-pinyin-learn",
            base = ApiBase.PHP,
            body = emptyMap<String, String>()
        )
    }

    suspend fun coursePinyinPractise(): CourseList {
        return ApiClient.post(
            path = "/mp/course-pinyin-practise",
            base = ApiBase.PHP,
            body = emptyMap<String, String>()
        )
    }

    suspend fun courseSpeedTest(): CourseList {
        return ApiClient.post(
            path = "/mp/course-speed-test",
            base = ApiBase.PHP,
            body = emptyMap<String, String>()
        )
    }

    suspend fun lessonDetail(lessonId: String, chapterId: String? = null): LessonDetail {
        // mutableMapOf infers MutableMap<String, String> from this first pair. Every later value,
        // including chapter_id, must therefore be a String; for example, lessonDetail("12", "4")
        // posts lesson_id "12" and chapter_id "4".
        val body = mutableMapOf("lesson_id" to lessonId)
        // When chapterId is null, only lesson_id is sent.
        chapterId?.let { body["chapter_id"] = it }

        return ApiClient.post(
            path = "/mp/lesson-detail",
            base = ApiBase.PHP,
            body = body
        )
    }

    /**
     * This builds the same body as lessonDetail and decodes into the same LessonDetail model; only
     * the endpoint path differs.
     */
    suspend fun lessonDetailPlus(lessonId: String, chapterId: String? = null): LessonDetail {
        val body = mutableMapOf("lesson_id" to lessonId)
        chapterId?.let { body["chapter_id"] = it }

        return ApiClient.post(
            path = "/mp/lesson-detail-plus",
            base = ApiBase.PHP,
            body = body
        )
    }

    suspend fun chapterList(lessonId: String): List<Chapter> {
        // The response decodes straight to List<Chapter>, with no wrapper model, unlike
        // categoryList. The Chapter ids read here are the values that lessonDetail's chapterId
        // parameter takes.
        return ApiClient.post(
            path = "/mp/chapter-list",
            base = ApiBase.PHP,
            body = mapOf("lesson_id" to lessonId)
        )
    }

    /**
     * The typed text is sent as-is next to the lesson id. In the result, accuracy, duration and
     * speed come back as Strings, whereas speedTestSubmit sends those measures as Doubles.
     */
    suspend fun submitLesson(lessonId: String, text: String): SubmitLessonResult {
        return ApiClient.post(
            path = "/mp/lesson-practice",
            base = ApiBase.PHP,
            body = mapOf("lesson_id" to lessonId, "text" to text)
        )
    }

    /**
     * Nothing is returned to the caller. The only outcome a caller sees is whether the post
     * completes or throws.
     */
    suspend fun speedTestSubmit(
        lessonId: String,
        accuracy: Double,
        speed: Double,
        duration: Double,
        type: Int
    ) {
        // The explicit Map<String, Any> type is needed because the values mix a String, Doubles
        // and an Int. Because of this, the body cannot be a String-only map like the ones the
        // other calls use.
        val body = mapOf<String, Any>(
            "lesson_id" to lessonId,
            "accuracy" to accuracy,
            "speed" to speed,
            "duration" to duration,
            "type" to type
        )
        // The response is never assigned, so only the explicit EmptyData type argument tells
        // ApiClient.post which type to decode into.
        ApiClient.post<EmptyData>(
            path = "/mp/speed-test-submit",
            base = ApiBase.PHP,
            body = body
        )
    }

    /**
     * These fields use plain String without a flexible serializer, unlike Course and Lesson.
     * chapterId here is the value passed back to lessonDetail and lessonDetailPlus.
     */
    @Serializable
    data class Chapter(
        @SerialName("chapter_id") val chapterId: String = "",
        @SerialName("lesson_id") val lessonId: String = "",
        val title: String = "",
        @SerialName("chapter_chinese") val chapterChinese: String = "",
    )

    /**
     * A course nests its lessons. Each Lesson's lessonId is the value that lessonDetail,
     * submitLesson and speedTestSubmit take as lesson_id.
     */
    @Serializable
    data class Course(
        @SerialName("course_id") @Serializable(with = FlexibleStringSerializer::class) val courseId: String = "",
        @SerialName("course_title") @Serializable(with = FlexibleStringSerializer::class) val courseTitle: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val icon: String = "",
        val lessons: List<Lesson> = emptyList(),
    )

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

    // --- Models ---

    @Serializable
    data class Instruction(
        val chapterId: String = "",
        val index: Int = 0,
        val highlights: List<String> = emptyList(),
        val text: List<String> = emptyList(),
        val detail: String? = null
    )

    /**
     * If a lesson arrives without progress keys, it decodes with creditTotal 0, zero duration,
     * speed and accuracy, status 0 and isLocked false. Such a lesson therefore looks unlocked and
     * unscored.
     */
    @Serializable
    data class Lesson(
        @SerialName("lesson_id") @Serializable(with = FlexibleStringSerializer::class) val lessonId: String = "",
        @SerialName("lesson_title") @Serializable(with = FlexibleStringSerializer::class) val lessonTitle: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val path: String = "",
        @SerialName("credit_total") @Serializable(with = FlexibleIntSerializer::class) val creditTotal: Int = 0,
        @Serializable(with = FlexibleDoubleSerializer::class) val duration: Double = 0.0,
        @Serializable(with = FlexibleDoubleSerializer::class) val speed: Double = 0.0,
        @Serializable(with = FlexibleDoubleSerializer::class) val accuracy: Double = 0.0,
        @Serializable(with = FlexibleIntSerializer::class) val status: Int = 0,
        @SerialName("is_locked") val isLocked: Boolean = false
    )

    /**
     * The id, chapter and next-lesson values are each read into two private fields, one per key
     * spelling. The public getters below pick between them. Here instruction, practice and test
     * are nullable, so null means the key was absent, which is different from an empty list.
     * Unlike TestStep, the threshold fields are non-null Doubles that default to 0.0.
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
        // An empty string counts as absent. For example, "lesson_id":"" together with
        // "lessonId":"7" yields "7", and if both are set, the snake_case value is used.
        val lessonId: String get() = if (lessonIdSnake.isEmpty()) lessonIdCamel else lessonIdSnake
        // If neither key is present, the result is an empty string. Callers cannot tell that apart
        // from a next-lesson id that was sent but empty.
        val nextLessonId: String get() = if (nextLessonIdSnake.isEmpty()) nextLessonIdCamel else nextLessonIdSnake
    }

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
     * chapterId here is read from a camelCase "chapterId" key, because it has no SerialName.
     * Chapter, by contrast, reads "chapter_id". onFail and onSuccess stay null when the keys are
     * missing.
     */
    @Serializable
    data class PracticeStep(
        val chapterId: String = "",
        val index: Int = 0,
        val text: List<String> = listOf(),
        val onFail: String? = null,
        val onSuccess: String? = null,
    )

    // Serializable data holder for lesson submission results.
    @Serializable
    data class SubmitLessonResult(
        @SerialName("lesson_id") @Serializable(with = FlexibleStringSerializer::class) val lessonId: String = "",
        @SerialName("chapter_id") @Serializable(with = FlexibleStringSerializer::class) val chapterId: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val accuracy: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val duration: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val speed: String = "",
    )

    /**
     * 练习汇总：继续学习的课时、已练习数、未练习数与练习率。
     */
    @Serializable
    data class Summary(
        @SerialName("continue_lesson") val continueLesson: ContinueLesson? = null,
        @SerialName("practice_total")
        @Serializable(with = FlexibleIntSerializer::class)
        val practiceTotal: Int = 0,
        @SerialName("un_practice_total")
        @Serializable(with = FlexibleIntSerializer::class)
        val unPracticeTotal: Int = 0,
        @SerialName("practice_rate")
        @Serializable(with = FlexibleDoubleSerializer::class)
        val practiceRate: Double = 0.0
    )

    // region DTOs

    // One test step: its chapter, text, pinyin and scoring thresholds.
    @Serializable
    data class TestStep(
        val chapterId: String = "",
        val index: Int = 0,
        val text: List<String> = emptyList(),
        val contentType: Int? = null,
        @Serializable(with = FlexibleDoubleSerializer::class)
        val goalSpeed: Double? = null,
        @Serializable(with = FlexibleDoubleSerializer::class)
        val maxDuration: Double? = null,
        @Serializable(with = FlexibleDoubleSerializer::class)
        val minAccuracy: Double? = null,
        @Serializable(with = FlexibleDoubleSerializer::class)
        val minSpeed: Double? = null,
        val onFail: String? = null,
        val onSuccess: String? = null,
        val persistentKey: String? = null,
        @Serializable(with = PinyinTuplesSerializer::class)
        val pinyin: List<List<String>>? = null,
        val proficiency: Int? = null,
    )
}
