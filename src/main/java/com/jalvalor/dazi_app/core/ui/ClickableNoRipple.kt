package com.jalvalor.dazi_app.core.ui

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier

/** 无水波纹、无按压指示的点击。 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)
