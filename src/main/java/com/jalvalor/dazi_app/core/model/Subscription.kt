package com.jalvalor.dazi_app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 会员有效期。
 * start_time/end_time 以 String 原样持有服务端值。
 */
@Serializable
data class Subscription(
    val type: Int = 0,
    @SerialName("start_time") val startTime: String = "",
    @SerialName("end_time") val endTime: String = "",
)
