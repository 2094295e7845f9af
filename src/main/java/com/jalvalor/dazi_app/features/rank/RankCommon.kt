/*
 * Shared pieces for the rank screens. It holds image-location constants, two colour sets for
 * skeleton gradients, and string helpers that shorten nicknames, resolve avatar addresses and
 * format dates. It also has small Compose parts: a nav bar, two drawn arrows and a shimmering
 * placeholder. The composables keep no state except the shimmer's animation, and the nav bar's
 * back tap calls AppRouter.pop().
 */
package com.jalvalor.dazi_app.features.rank

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.CDN
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.ui.BackArrow
import com.jalvalor.dazi_app.core.ui.clickableNoRipple

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val RANK_IMG_HOST = "https://cdn.example/mobile-app/assets/mp/img"
val RANK_DEFAULT_AVATAR: String = CDN.img("03-default-header.png")
const val RANK_COIN_ICON = "$RANK_IMG_HOST/coin-icon.png"

/**
 * The first and last stops are equal, so the moving gradient fades back to the base colour on both
 * sides of its middle band.
 */
val rankSkeletonDefaultColors = listOf(
    hexColor("#f0f0f0"),
    hexColor("#e0e0e0"),
    hexColor("#f0f0f0"),
)
val rankSkeletonLightColors = listOf(
    hexColor("#f5f5f5"),
    hexColor("#eeeeee"),
    hexColor("#f5f5f5"),
)

// nickname 截断：超过 8 个字符时截取前 8 个并追加 "..."
fun rankTruncatedNickname(name: String): String =
    if (name.length > 8) name.substring(0, 8) + "..." else name

// 头像地址：含 `http` 原样返回，空串用默认头像，否则拼接头像前缀。
fun rankAvatarUrl(avatar: String): String = when {
    // This runs before the empty check; an empty string contains no "http", so it still reaches
    // the default-avatar branch.
    avatar.contains("http") -> avatar
    avatar.isEmpty() -> RANK_DEFAULT_AVATAR
    else -> "https://cdn.example/avatar/$avatar"
}

// 日期格式化为 `yyyy-MM-dd`，默认取当前日期。
fun rankDateString(date: Date = Date()): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

// 排行页 NavBar：左侧返回按钮（`clickableNoRipple` 点击返回）+ 居中 Bold 18 标题。
@Composable
internal fun RankNavBar(title: String) {
    // The title is centred across the full 44dp row, not in the space after the button, so it
    // stays centred whatever the button's width.
    Box(modifier = Modifier.fillMaxWidth().height(44.dp)) {
        Box(
            modifier = Modifier.align(Alignment.CenterStart).size(44.dp)
                .clickableNoRipple { AppRouter.pop() },
            contentAlignment = Alignment.Center,
        ) { BackArrow(color = hexColor("#333333"), iconSize = 12f) }
        Text(
            text = title,
            color = hexColor("#333333"),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.Center),
        )
    }
}

// 右箭头 `→`：两段圆头线绘制。
@Composable
internal fun RankArrowRight(color: Color = hexColor("#999999"), arrowSize: Dp = 14.dp) {
    Box(
        modifier = Modifier.size(arrowSize).drawBehind {
            // Points are fractions of the box, so the shape scales with arrowSize while the stroke
            // stays 1.5dp; at 14dp the tip sits at 68% width, mid-height, with arms reaching back
            // to 36% width at 22% and 78% height.
            val s = size.width; val h = size.height; val st = 1.5.dp.toPx()
            drawLine(color, Offset(s * 0.36f, h * 0.22f), Offset(s * 0.68f, h * 0.5f), st, StrokeCap.Round)
            drawLine(color, Offset(s * 0.68f, h * 0.5f), Offset(s * 0.36f, h * 0.78f), st, StrokeCap.Round)
        },
    )
}

// 左箭头 `←`：两段圆头线绘制。
@Composable
internal fun RankArrowLeft(color: Color = hexColor("#cccccc"), arrowSize: Dp = 20.dp) {
    Box(
        modifier = Modifier.size(arrowSize).drawBehind {
            val s = size.width; val h = size.height; val st = 1.5.dp.toPx()
            // This mirrors the right arrow, with the tip at 32% width and the arms at 64%.
            drawLine(color, Offset(s * 0.64f, h * 0.22f), Offset(s * 0.32f, h * 0.5f), st, StrokeCap.Round)
            drawLine(color, Offset(s * 0.32f, h * 0.5f), Offset(s * 0.64f, h * 0.78f), st, StrokeCap.Round)
        },
    )
}

// 骨架屏占位块：圆角裁剪后绘制 2 倍宽的水平渐变，1.5s EaseInOut 循环从左向右移动。
@Composable
internal fun RankSkeletonBlock(
    modifier: Modifier = Modifier,
    radius: Dp = 4.dp,
    colors: List<Color> = rankSkeletonDefaultColors,
) {
    val t = rememberInfiniteTransition(label = "rankShimmer")
    // p runs from 0 to 1 in 1500 ms, then restarts at 0, so the band jumps back to the left each
    // cycle.
    val p by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1500, easing = EaseInOut)), label = "rankShimmerT")
    Box(
        modifier = modifier.clip(RoundedCornerShape(radius)).drawBehind {
            // The gradient is 2w wide and slides from -2w to w. At p=0 it ends at x=0, at p=1 it
            // starts at the right edge, and at p=0.5 it spans -0.5w to 1.5w, putting the middle
            // stop at the block's centre. Outside that span the edge colour is clamped.
            val w = size.width; val off = -2f * w + 3f * w * p
            drawRect(Brush.horizontalGradient(colors, startX = off, endX = off + 2f * w))
        },
    )
}
