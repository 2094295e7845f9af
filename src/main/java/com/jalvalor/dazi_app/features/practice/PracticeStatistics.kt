package com.jalvalor.dazi_app.features.practice

/** 练习阶段统计数据 */
data class PracticeStatistics(
    val speed: Int = 0,
    val accuracy: Int = 0,
    val duration: Int = 0
)
