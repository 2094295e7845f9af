package com.jalvalor.dazi_app.core.service

import com.jalvalor.dazi_app.core.model.FlexibleIntSerializer
import com.jalvalor.dazi_app.core.model.FlexibleStringSerializer
import com.jalvalor.dazi_app.core.net.ApiBase
import com.jalvalor.dazi_app.core.net.ApiClient
import com.jalvalor.dazi_app.core.net.EmptyData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object CourseService {

    /**
     * Every field has a default, so a category missing any key still decodes, as "", 0 or an empty
     * list.
     */
    @Serializable
    data class Category(
        @Serializable(with = FlexibleStringSerializer::class) val title: String = "",
        @SerialName("category_id") @Serializable(with = FlexibleIntSerializer::class) val categoryId: Int = 0,
        val packages: List<Package> = emptyList()
    )

    /**
     * Private wrapper for the response shape. Callers only ever see the unwrapped list.
     */
    @Serializable
    private data class CategoryListResponse(
        val categories: List<Category> = emptyList()
    )

    suspend fun categoryList(): List<Category> {
        val result: CategoryListResponse = ApiClient.request(
            path = "/mp/category-list",
            base = ApiBase.PHP,
            method = "POST",
            body = emptyMap<String, String>()
        )
        return result.categories
    }

    /**
     * A null argument leaves its key out of the body rather than sending an empty value. With both
     * null, the body is empty.
     */
    suspend fun courseList(categoryId: String? = null, packageName: String? = null): CourseList {
        val body = mutableMapOf<String, String>()
        categoryId?.let { body["category_id"] = it }
        packageName?.let { body["package_name"] = it }

        return ApiClient.request(
            path = "/mp/course-list-v2",
            base = ApiBase.PHP,
            method = "POST",
            body = body
        )
    }

    /**
     * These parameterless course lists still post an empty body.
     */
    suspend fun coursePinyinLearn(): CourseList {
        return ApiClient.request(
            path = "/mp/course-pinyin-learn",
            base = ApiBase.PHP,
            method = "POST",
            body = emptyMap<String, String>()
        )
    }

    suspend fun coursePinyinPractise(): CourseList {
        return ApiClient.request(
            path = "/mp/course-pinyin-practise",
            base = ApiBase.PHP,
            method = "POST",
            body = emptyMap<String, String>()
        )
    }

    suspend fun courseSpeedTest(): CourseList {
        return ApiClient.request(
            path = "/mp/course-speed-test",
            base = ApiBase.PHP,
            method = "POST",
            body = emptyMap<String, String>()
        )
    }

    /**
     * lesson_id is always sent, while chapter_id is added only when non-null.
     */
    suspend fun lessonDetail(lessonId: String, chapterId: String? = null): LessonDetail {
        val body = mutableMapOf("lesson_id" to lessonId)
        chapterId?.let { body["chapter_id"] = it }

        return ApiClient.request(
            path = "/mp/lesson-detail",
            base = ApiBase.PHP,
            method = "POST",
            body = body
        )
    }

    /**
     * Sends exactly the same body as lessonDetail and differs only in path.
     */
    suspend fun lessonDetailPlus(lessonId: String, chapterId: String? = null): LessonDetail {
        val body = mutableMapOf("lesson_id" to lessonId)
        chapterId?.let { body["chapter_id"] = it }

        return ApiClient.request(
            path = "/mp/lesson-detail-plus",
            base = ApiBase.PHP,
            method = "POST",
            body = body
        )
    }

    suspend fun chapterList(lessonId: String): List<Chapter> {
        return ApiClient.request(
            path = "/mp/chapter-list",
            base = ApiBase.PHP,
            method = "POST",
            body = mapOf("lesson_id" to lessonId)
        )
    }

    suspend fun submitLesson(lessonId: String, text: String): SubmitLessonResult {
        return ApiClient.request(
            path = "/mp/lesson-practice",
            base = ApiBase.PHP,
            method = "POST",
            body = mapOf("lesson_id" to lessonId, "text" to text)
        )
    }

    suspend fun speedTestSubmit(
        lessonId: String,
        accuracy: Double,
        speed: Double,
        duration: Double,
        type: Int
    ) {
        // Values mix String, Double and Int, hence the Any value type.
        val body = mapOf<String, Any>(
            "lesson_id" to lessonId,
            "accuracy" to accuracy,
            "speed" to speed,
            "duration" to duration,
            "type" to type
        )
        // The response is decoded as EmptyData and discarded, so returning only signals that the
        // request completed.
        ApiClient.request<EmptyData>(
            path = "/mp/speed-test-submit",
            base = ApiBase.PHP,
            method = "POST",
            body = body
        )
    }
}
