/*
 * Holds a user's profile as decoded by kotlinx.serialization, mapping snake_case keys to Kotlin
 * properties and sending the credit, id and speed fields through custom serializers.
 */
package com.jalvalor.dazi_app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty string, zero, null, or true
 * for vipEntry instead of failing.
 */
@Serializable
data class UserInfo(
    val nickname: String = "",
    val avatar: String = "",
    @SerialName("credit_total") @Serializable(with = FlexibleIntSerializer::class) val creditTotal: Int = 0,
    val phone: String = "",
    @SerialName("vip_entry") val vipEntry: Boolean = true,
    @SerialName("user_id") @Serializable(with = FlexibleIntSerializer::class) val userId: Int = 0,
    @SerialName("continue_lesson") val continueLesson: ContinueLesson? = null,
    val subscription: Subscription? = null,
    @SerialName("union_id") val unionId: String? = null,
    val token: String = "",
    @SerialName("contest_record") val contestRecord: ContestRecord? = null,
    @SerialName("speed_cn") @Serializable(with = FlexibleDoubleSerializer::class) val speedCn: Double? = null,
    @SerialName("speed_en") @Serializable(with = FlexibleDoubleSerializer::class) val speedEn: Double? = null
)
