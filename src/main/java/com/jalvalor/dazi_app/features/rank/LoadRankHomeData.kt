/*
 * Runs the check-in, score ranking and contest ranking loads concurrently, then copies the results
 * into the caller's Compose state holders. A failed load leaves its states unchanged, except week
 * days, which are rebuilt with no check-in dates.
 */
package com.jalvalor.dazi_app.features.rank

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadRankHomeData(
    consecutiveDays: MutableIntState,
    monthCheckinDays: MutableIntState,
    creditTotal: MutableIntState,
    month: MutableIntState,
    weekDays: MutableState<List<WeekDayItem>>,
    todayList: MutableState<List<RankRowItem>>,
    scoreList: MutableState<List<RankRowItem>>,
    pkList: MutableState<List<RankRowItem>>
) {
    // All three start before any await, so they run in parallel; runCatching keeps one failure
    // from cancelling the scope or the other loads.
    val deferredCheckin = async { loadCheckinStats() }
    val deferredRank = async { loadRankList() }
    val deferredPk = async { loadContestRank() }

    // getOrNull turns a failed Result into null, which selects the fallback paths below.
    val stats = deferredCheckin.await().getOrNull()
    val rank = deferredRank.await().getOrNull()
    val pk = deferredPk.await().getOrNull()

    // 连签打卡
    if (stats != null) {
        consecutiveDays.intValue = stats.consecutiveDays
        monthCheckinDays.intValue = stats.monthCheckinDays
        creditTotal.intValue = stats.creditTotal
        // Month comes from the second dash-separated part of monthStart, so a middle part "07"
        // gives 7; if that part is absent or not numeric, month keeps its old value.
        stats.monthStart.split("-").getOrNull(1)?.toIntOrNull()?.let {
            month.intValue = it
        }
        // 填入真实打卡日期
        weekDays.value = makeWeekDays(checkinDates = stats.monthCheckinDates)
        // 今日贡献榜
        todayList.value = stats.todayCreditRankList.map { item ->
            RankRowItem(
                id = item.userId,
                rank = item.rank,
                nickname = item.nickname,
                avatar = item.avatar,
                score = item.credit,
                isCurrent = item.rank == stats.myTodayCreditRank
            )
        }
    } else {
        weekDays.value = makeWeekDays(checkinDates = emptyList())
    }

    // 积分榜
    if (rank != null) {
        // Rank is the 1-based list position, not a server value: idx 0 becomes rank 1 and is
        // flagged current when myRank is 1.
        scoreList.value = rank.rankList.mapIndexed { idx, item ->
            RankRowItem(
                id = item.userId,
                rank = idx + 1,
                nickname = item.nickname,
                avatar = item.avatar,
                score = item.credit,
                isCurrent = idx + 1 == rank.myRank,
                likes = item.upVote
            )
        }
    }

    // PK 竞赛榜
    if (pk != null) {
        // Uses the same position-based ranking as the score list, compared with userRank.
        pkList.value = pk.topRanks.mapIndexed { idx, item ->
            RankRowItem(
                id = item.userId,
                rank = idx + 1,
                nickname = item.nickname,
                avatar = item.avatar,
                totalWins = item.totalWins,
                totalScore = item.totalScore,
                isCurrent = idx + 1 == pk.userRank
            )
        }
    }
}
