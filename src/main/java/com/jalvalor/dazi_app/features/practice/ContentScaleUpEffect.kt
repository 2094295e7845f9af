/*
 * Animates a content scale value back to full size over 300 ms, with the same easing as the
 * scale-down so the two mirror each other.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun contentScaleUpEffect(contentScale: Animatable<Float, AnimationVector1D>) {
  contentScale.animateTo(1f, animationSpec = tween(300, easing = FastOutSlowInEasing))
}
