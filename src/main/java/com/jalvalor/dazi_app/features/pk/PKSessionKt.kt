@file:JvmName("PKSessionKt")

package com.jalvalor.dazi_app.features.pk

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import com.jalvalor.dazi_app.app.AppRoute
import com.jalvalor.dazi_app.app.AppRouter

/** 替换当前标签页路由栈的栈顶路由（栈为空时直接压入）。 */
fun pkReplaceTopRoute(route: AppRoute) {
    val s = AppRouter.stack(AppRouter.selectedTab)
    // The if covers only the removal. The route is always added.
    if (s.isNotEmpty()) s.removeAt(s.lastIndex); s.add(route)
}
fun pkPopRoutes(count: Int) {
    val s = AppRouter.stack(AppRouter.selectedTab)
    // The count is capped at the stack size, so an oversized count empties the stack. A count of
    // zero or less removes nothing.
    repeat(minOf(count, s.size)) { s.removeAt(s.lastIndex) }
}

/** 按屏幕宽度（dp）给出 PK 页面的字体缩放系数。 */
@Composable
fun pkAdaptiveFontScale(): Float {
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // For example, 360dp gives 0.9, while exactly 375 or 414 gives 1.0.
    return when {
        screenWidthDp < 350 -> 0.85f
        screenWidthDp < 375 -> 0.9f
        screenWidthDp > 414 -> 1.1f
        else -> 1.0f
    }
}
