package com.jalvalor.dazi_app.features.course

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import java.util.Locale

/** 按压缩放的点击：按下时缩放到 scale，无水波纹。 */
fun Modifier.pressable(scale: Float, onClick: () -> Unit): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    graphicsLayer { if (pressed) { scaleX = scale; scaleY = scale } }
        .clickable(interactionSource = source, indication = null, onClick = onClick)
}

/** 数字显示：整数不带小数，否则保留一位小数（58.0 → "58"，97.46 → "97.5"）。 */
fun formatNumber(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else "%.1f".format(Locale.US, value)
