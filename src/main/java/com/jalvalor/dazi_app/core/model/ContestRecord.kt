package com.jalvalor.dazi_app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 比赛统计：total_count/win_count/score_total/win_rate。 */
@Serializable
data class ContestRecord(
    @SerialName("total_count") val totalCount: Int = 0,
    @SerialName("win_count") val winCount: Int = 0,
    @SerialName("score_total") val scoreTotal: Int = 0,
    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("win_rate") val winRate: Double = 0.0,
)
