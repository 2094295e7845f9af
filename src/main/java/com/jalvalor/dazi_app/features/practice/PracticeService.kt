/*
 * Sends practice and speed-test results as POST bodies built from maps to the PHP API base, and
 * reports broken audio URLs in the background. Each submit call suspends in the caller's coroutine
 * until ApiClient returns the decoded Credit. The audio report instead runs on a scope owned by
 * this object, so the caller never waits for it and never sees its outcome.
 */
package com.jalvalor.dazi_app.features.practice

import com.jalvalor.dazi_app.core.model.FlexibleIntSerializer
import com.jalvalor.dazi_app.core.net.ApiBase
import com.jalvalor.dazi_app.core.net.ApiClient
import com.jalvalor.dazi_app.core.net.EmptyData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object PracticeService {

    /**
     * This scope lives as long as the object, so launched reports are not tied to any caller's
     * lifecycle and are not cancelled when a caller's scope ends.
     */
    private val reportScope = CoroutineScope(Dispatchers.IO)

    suspend fun submitPractice(lessonId: String?, chapterId: String?, duration: Int, speed: Int, accuracy: Int): Credit {
        val body = mapOf(
            "lesson_id" to lessonId,
            "chapter_id" to chapterId,
            "duration" to duration,
            "speed" to speed,
            "accuracy" to accuracy
        )
        return ApiClient.post<Credit>("/mp/lesson-practice", ApiBase.PHP, body)
    }

    suspend fun submitSpeedTest(lessonId: String?, accuracy: Int, speed: Int, duration: Int, type: Int): Credit {
        val body = mapOf(
            "lesson_id" to lessonId,
            "accuracy" to accuracy,
            "speed" to speed,
            "duration" to duration,
            "type" to type
        )
        return ApiClient.post<Credit>("/mp/speed-test-submit", ApiBase.PHP, body)
    }

    /** Fire-and-forget report; failures are ignored. */
    fun reportAudioError(url: String) {
        reportScope.launch {
            try {
                ApiClient.request(
                    "/mp/audio-error",
                    ApiBase.PHP,
                    "POST",
                    mapOf("url" to url),
                    null,
                    true,
                    deserializer = EmptyData.serializer()
                )
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Both fields default to null, so a response that omits either key still decodes, and
     * FlexibleIntSerializer decodes each value that is present.
     */
    @Serializable
    data class Credit(
        @SerialName("credit_total") @Serializable(with = FlexibleIntSerializer::class) val creditTotal: Int? = null,
        @SerialName("credit_current") @Serializable(with = FlexibleIntSerializer::class) val creditCurrent: Int? = null
    )
}
