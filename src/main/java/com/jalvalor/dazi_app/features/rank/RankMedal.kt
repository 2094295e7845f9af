/*
 * Maps a credit score to medal level 1–6, checking thresholds highest first; labels[level - 1]
 * names each level.
 */
package com.jalvalor.dazi_app.features.rank

/** 根据累计分数（信用分）计算勋章等级 1～6 */
object RankMedal {
    /** 信用分阈值：0~100=青铜, 101~300=白银, 301~600=黄金, 601~1000=铂金, 1001~1500=钻石, 1501+=王者 */
    fun level(credit: Int): Int = when {
        credit >= 1501 -> 6
        // For example, 300 fails 301 but passes 101, giving level 2.
        credit >= 1001 -> 5
        credit >= 601 -> 4
        credit >= 301 -> 3
        credit >= 101 -> 2
        else -> 1
    }

    val labels = listOf("青铜", "白银", "黄金", "铂金", "钻石", "王者")
}
