/*
 * Decodes UserInfo through ApiClient.json to show that numeric fields accept strings and string
 * fields accept numbers. For example "12" becomes 12, 7.0 becomes 7, "45.5" becomes 45.5, a null
 * speed stays null, and the numeric lesson id 301 becomes "301". Unreadable text such as "abc", ""
 * or "x" decodes as 0. Nothing here needs the Android runtime, so the class runs without
 * Robolectric.
 */
package com.jalvalor.dazi_app.core

import com.jalvalor.dazi_app.core.model.UserInfo
import com.jalvalor.dazi_app.core.net.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Numbers sent as strings, strings sent as numbers, and nulls decode through the Flexible serializers. */
class FlexibleSerializersTest {
    @Test
    fun numbersAndStringsDecodeEitherWay() {
        val u = ApiClient.json.decodeFromString(
            UserInfo.serializer(),
            """{"user_id":"12","credit_total":7.0,"speed_cn":"45.5","speed_en":null,
               "contest_record":{"win_rate":"0.25"},"continue_lesson":{"lesson_id":301,"lesson_title":"键位"}}""",
        )
        assertEquals(12, u.userId)
        assertEquals(7, u.creditTotal)
        assertEquals(45.5, u.speedCn!!, 0.0)
        assertNull(u.speedEn)
        assertEquals(0.25, u.contestRecord!!.winRate, 0.0)
        assertEquals("301", u.continueLesson!!.lessonId)
    }

    @Test
    fun unreadableNumbersFallBackToZero() {
        val u = ApiClient.json.decodeFromString(UserInfo.serializer(), """{"user_id":"abc","credit_total":"","speed_cn":"x"}""")
        assertEquals(0, u.userId)
        assertEquals(0, u.creditTotal)
        assertEquals(0.0, u.speedCn!!, 0.0)
    }
}
