/*
 * Gives any Boolean transition segment, in either direction, the same linear 1000 ms tween for the
 * red side's Dp offset. Being private, it can be used only inside this file.
 */
package com.jalvalor.dazi_app.features.pk

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/** 红方偏移动画的 transitionSpec：线性 1000ms。 */
private object PKWaitingRedOffsetSpec {
    @Composable
    operator fun Transition.Segment<Boolean>.invoke(): FiniteAnimationSpec<Dp> =
        tween<Dp>(durationMillis = 1000, easing = LinearEasing)
}
