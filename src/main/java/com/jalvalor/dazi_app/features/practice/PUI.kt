/*
 * Holds the practice screens' colors, each parsed once from a hex string, and a dialog's Chinese
 * strings as compile-time constants.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.ui.graphics.Color
import com.jalvalor.dazi_app.core.design.hexColor

object PUI {
    val brand = hexColor("#FFDE08")
    val brandStrong = hexColor("#FAC609")
    val ink = hexColor("#161616")
    val text = hexColor("#282828")
    val muted = hexColor("#61666C")
    val surfaceSoft = hexColor("#FFFBEF")
    /**
     * Uses the same hex as ink at 10% alpha, so borders are a translucent tint of that color.
     */
    val border = hexColor("#161616").copy(alpha = 0.10f)
    val focus = hexColor("#2563EB")
    val focusSoft = hexColor("#2563EB").copy(alpha = 0.10f)
    val success = hexColor("#34D058")
    val error = hexColor("#DC2626")
    val warning = hexColor("#B7791F")
    /**
     * White at 92% alpha lets whatever lies beneath show through faintly.
     */
    val overlay = Color.White.copy(alpha = 0.92f)

    val green3 = hexColor("#57C53C")
    val pink = hexColor("#E81B27")
    val correctGreen = hexColor("#41D450")
    val black2 = hexColor("#434343")
    val blueActive = hexColor("#0038FF").copy(alpha = 0.08f)
    val blueBorder = hexColor("#0038FF").copy(alpha = 0.20f)

    /** 连续输错弹窗的文案。 */
    object Str {
        const val error = "录入错误"
        const val failedLesson = "本次练习失败，请重新开始"
        const val again = "重新开始"
    }
}
