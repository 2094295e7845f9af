package com.jalvalor.dazi_app.features.practice

/** 彩花粒子：绕中心向外喷散 + 下落 + 旋转 + 渐隐 */
internal data class ConfettiParticle(
    val angle: Double,
    val distance: Float,
    val width: Float,
    val height: Float,
    val rotation: Float,
    val spin: Float,
    val gold: Boolean,      // true → 金色；false → 彩色
    val isSparkle: Boolean,
    val delay: Float,
)
