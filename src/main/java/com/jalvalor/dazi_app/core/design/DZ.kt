/*
 * Holds shared Compose Color constants, each written as 0xAARRGGBB with an FF alpha byte, so every
 * colour here is fully opaque.
 */
package com.jalvalor.dazi_app.core.design

import androidx.compose.ui.graphics.Color

/**
 * 设计变量(颜色 token)。
 */
object DZ {
    val primary = Color(0xFFFFDE08)        // 主色
    val primary01 = Color(0xFFFAC609)
    val text = Color(0xFF282828)
    val text01 = Color(0xFF161616)
    val text02 = Color(0xFF434343)
    val text03 = Color(0xFF61666C)
    val text04 = Color(0xFF969696)
    val divider = Color(0xFFDEDEDE)
    val bg = Color(0xFFF7F7F7)
    /**
     * loginYellow is its own value, distinct from primary, so changing primary leaves it
     * unchanged.
     */
    val loginYellow = Color(0xFFFFD23C)
    val gray100 = Color(0xFFF3F4F6)
    val gray200 = Color(0xFFE5E7EB)
    val gray300 = Color(0xFFD1D5DB)
    val gray400 = Color(0xFF9CA3AF)
    val gray500 = Color(0xFF6B7280)
    val gray800 = Color(0xFF1F2937)
}
