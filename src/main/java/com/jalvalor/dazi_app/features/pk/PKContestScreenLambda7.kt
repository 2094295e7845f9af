package com.jalvalor.dazi_app.features.pk

import androidx.compose.runtime.Composer

/**
 * Holds the result content's arguments so a restart re-invokes restartResultContent with the same
 * values, plus the Composer and Int passed to invoke.
 */
class PKContestScreenLambda7(
    val title: String,
    val resultType: PKResultType,
    val ratio: Float,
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
    val key1: Int,
    val key2: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int): Unit {
        return restartResultContent(
            title,
            resultType,
            ratio,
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
            key1,
            key2,
            p1,
            p2,
        )
    }
}
