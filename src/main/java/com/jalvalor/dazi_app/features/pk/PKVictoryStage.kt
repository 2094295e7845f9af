package com.jalvalor.dazi_app.features.pk

/** 胜利页的两个阶段：胜利弹层 → 领奖页。 */
enum class PKVictoryStage {
    /**
     * VICTORY is the first stage, and REWARD follows it.
     */
    VICTORY,
    REWARD
}
