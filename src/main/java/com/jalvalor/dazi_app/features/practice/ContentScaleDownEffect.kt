/*
 * Animates a content scale value down to 80 percent over 300 ms, suspending the caller until the
 * animation ends or is cancelled.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun contentScaleDownEffect(contentScale: Animatable<Float, AnimationVector1D>) {
  contentScale.animateTo(0.8f, animationSpec = tween(300, easing = FastOutSlowInEasing))
}
