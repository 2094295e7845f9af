/*
 * Wraps the ranking, check-in and contest-rank endpoints as suspend calls that each send one POST
 * through ApiClient.request against ApiBase.PHP and decode the reply into a matching serializable
 * data class. Every call passes the same trailing arguments (null, false) and differs only in
 * path, parameter map and serializer. Every property has a default, so a key missing from the
 * reply decodes to 0, an empty string, an empty list, false or null rather than failing. The
 * object holds no state, so the calls are independent and can run in any order.
 */
package com.jalvalor.dazi_app.core.service

import com.jalvalor.dazi_app.core.model.FlexibleIntSerializer
import com.jalvalor.dazi_app.core.model.FlexibleStringSerializer
import com.jalvalor.dazi_app.core.net.ApiBase
import com.jalvalor.dazi_app.core.net.ApiClient
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object RankService {

    // MARK: - Checkin Stats

    @Serializable
    data class CheckinStats(
        @SerialName("consecutive_days") @Serializable(with = FlexibleIntSerializer::class) val consecutiveDays: Int = 0,
        @SerialName("month_checkin_days") @Serializable(with = FlexibleIntSerializer::class) val monthCheckinDays: Int = 0,
        @SerialName("month_checkin_dates") val monthCheckinDates: List<String> = emptyList(),
        @SerialName("checked_in_today") val checkedInToday: Boolean = false,
        @SerialName("month_start") @Serializable(with = FlexibleStringSerializer::class) val monthStart: String = "",
        @SerialName("month_end") @Serializable(with = FlexibleStringSerializer::class) val monthEnd: String = "",
        @SerialName("credit_total") @Serializable(with = FlexibleIntSerializer::class) val creditTotal: Int = 0,
        @SerialName("my_today_credit_rank") @Serializable(with = FlexibleIntSerializer::class) val myTodayCreditRank: Int = 0,
        @SerialName("today_credit_rank_list") val todayCreditRankList: List<TodayCreditRankItem> = emptyList()
    )

    /**
     * One row of CheckinStats.todayCreditRankList; the rank comes from the server in each row
     * rather than from the row's position in the list.
     */
    @Serializable
    data class TodayCreditRankItem(
        @Serializable(with = FlexibleIntSerializer::class) val rank: Int = 0,
        @SerialName("user_id") @Serializable(with = FlexibleIntSerializer::class) val userId: Int = 0,
        @Serializable(with = FlexibleStringSerializer::class) val nickname: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val avatar: String = "",
        @Serializable(with = FlexibleIntSerializer::class) val credit: Int = 0
    )

    /**
     * Sends an empty parameter map. If the reply lacks checked_in_today, the result reads false.
     * If it lacks my_today_credit_rank, the result reads 0, the same as an explicit 0.
     */
    suspend fun checkinStats(): CheckinStats {
        return ApiClient.request(
            "/mp/checkin-stats",
            ApiBase.PHP,
            "POST",
            emptyMap<String, Any?>(),
            null,
            false,
            CheckinStats.serializer()
        )
    }

    // MARK: - Rank List

    @Serializable
    data class RankItem(
        @SerialName("user_id") @Serializable(with = FlexibleIntSerializer::class) val userId: Int = 0,
        @Serializable(with = FlexibleStringSerializer::class) val nickname: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val avatar: String = "",
        @Serializable(with = FlexibleIntSerializer::class) val credit: Int = 0,
        @SerialName("up_vote") @Serializable(with = FlexibleIntSerializer::class) val upVote: Int = 0
    )

    /**
     * myData is nullable, so an absent my_data gives null. An absent my_rank falls back to 0
     * instead, so a caller cannot tell a missing rank from a rank of 0.
     */
    @Serializable
    data class RankList(
        @SerialName("rank_list") val rankList: List<RankItem> = emptyList(),
        @SerialName("my_rank") @Serializable(with = FlexibleIntSerializer::class) val myRank: Int = 0,
        @SerialName("my_data") val myData: RankItem? = null
    )

    suspend fun rankList(): RankList {
        return ApiClient.request(
            "/mp/user-rank",
            ApiBase.PHP,
            "POST",
            emptyMap<String, Any?>(),
            null,
            false,
            RankList.serializer()
        )
    }

    // MARK: - Up Vote

    @Serializable
    data class UpVoteResult(
        @SerialName("up_vote") @Serializable(with = FlexibleIntSerializer::class) val upVote: Int = 0
    )

    /**
     * The target user goes in the parameter map under user_id. The result carries only the up_vote
     * count the server returns, which is 0 if the key is absent.
     */
    suspend fun upVote(userId: Int): UpVoteResult {
        return ApiClient.request(
            "/mp/up-vote",
            ApiBase.PHP,
            "POST",
            mapOf("user_id" to userId),
            null,
            false,
            UpVoteResult.serializer()
        )
    }

    // MARK: - Contest Rank

    @Serializable
    data class ContestRankItem(
        @SerialName("user_id") @Serializable(with = FlexibleIntSerializer::class) val userId: Int = 0,
        @Serializable(with = FlexibleStringSerializer::class) val nickname: String = "",
        @Serializable(with = FlexibleStringSerializer::class) val avatar: String = "",
        @SerialName("total_wins") @Serializable(with = FlexibleIntSerializer::class) val totalWins: Int = 0,
        @SerialName("total_score") @Serializable(with = FlexibleIntSerializer::class) val totalScore: Int = 0
    )

    /**
     * Unlike the other classes here, these properties have no SerialName, so the JSON keys are the
     * camelCase property names topRanks, userPosition and userRank. Renaming a property here
     * changes the key the decoder expects.
     */
    @Serializable
    data class ContestRankList(
        val topRanks: List<ContestRankItem> = emptyList(),
        @Serializable(with = FlexibleIntSerializer::class) val userPosition: Int = 0,
        @Serializable(with = FlexibleIntSerializer::class) val userRank: Int = 0
    )

    /**
     * contestType is sent as contest_type. The path sits under /contest rather than the /mp prefix
     * the other calls use.
     */
    suspend fun contestRankList(contestType: Int): ContestRankList {
        return ApiClient.request(
            "/contest/contest-rank",
            ApiBase.PHP,
            "POST",
            mapOf("contest_type" to contestType),
            null,
            false,
            ContestRankList.serializer()
        )
    }
}
