package com.jalvalor.dazi_app.core.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 设计系统基础。
 * - [rpx]:设计稿 rpx 按 0.5 倍换算成 Dp。
 * - [hexColor]:#RGB / #RRGGBB / #RRGGBBAA 统一解析成 Compose Color。
 */

/** rpx → Dp:rpx × 0.5。 */
val Int.rpx: Dp get() = (this * 0.5).dp

val Double.rpx: Dp get() = (this * 0.5).dp

/** 把 #RGB / #RRGGBB / #RRGGBBAA 解析成 Color。 */
fun hexColor(hex: String): Color {
    val h = hex.removePrefix("#")
    // Non-hex text throws NumberFormatException; any length besides 3 or 8 is read as RRGGBB.
    val v = h.toLong(16)
    return when (h.length) {
        3 -> Color(
            red = ((v shr 8) and 0xF).toInt() * 17,
            green = ((v shr 4) and 0xF).toInt() * 17,
            blue = (v and 0xF).toInt() * 17,
        )
        // Moves AA to the top byte: FF000080 becomes 80FF0000 ARGB.
        8 -> Color(((v shl 24) or (v shr 8)).toInt())   // RRGGBBAA → Compose ARGB
        else -> Color((v.toInt()) or 0xFF000000.toInt())  // RRGGBB → opaque
    }
}

/** "#RRGGBB".hexColor()：同 [hexColor]。 */
@JvmName("hexColorOf")
fun String.hexColor(): Color = hexColor(this)
