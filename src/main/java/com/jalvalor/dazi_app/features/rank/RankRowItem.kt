package com.jalvalor.dazi_app.features.rank

/** 排行榜行数据 */
data class RankRowItem(
    val id: Int,
    val rank: Int,
    val nickname: String,
    val avatar: String,
    val score: Int? = null,
    val totalWins: Int? = null,
    val totalScore: Int? = null,
    val isCurrent: Boolean = false,
    val likes: Int? = null,
    val isLiked: Boolean = false
)
