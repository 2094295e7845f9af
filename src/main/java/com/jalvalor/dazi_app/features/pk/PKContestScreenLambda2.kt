package com.jalvalor.dazi_app.features.pk

import androidx.compose.runtime.Composer

/**
 * Captures every argument so a recomposition restart can call restartVictoryStageContent again
 * with identical values; key1 and key2 pass through unchanged.
 */
class PKContestScreenLambda2(
    val resultType: PKResultType,
    val stage: PKVictoryStage,
    val leftCount: Int,
    val rightCount: Int,
    val leftName: String,
    val rightName: String,
    val leftAvatar: String,
    val rightAvatar: String,
    val turnCount: Int,
    val flag: Boolean,
    val onFirst: () -> Unit,
    val onSecond: () -> Unit,
    val onThird: () -> Unit,
    val key1: Int,
    val key2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Only the Composer and Int given by the runtime are new; everything else comes from
     * construction.
     */
    override fun invoke(p1: Composer, p2: Int): Unit {
        return restartVictoryStageContent(
            resultType,
            stage,
            leftCount,
            rightCount,
            leftName,
            rightName,
            leftAvatar,
            rightAvatar,
            turnCount,
            flag,
            onFirst,
            onSecond,
            onThird,
            key1,
            key2,
            p1,
            p2,
        )
    }
}
