package com.jalvalor.dazi_app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.core.design.DZ

/** 返回箭头 `‹`：两段圆头线，iconSize 为 dp；点击由调用方包裹。 */
@Composable
fun BackArrow(color: Color, iconSize: Float = 12f) {
    Box(
        modifier = Modifier.size(iconSize.dp).drawBehind {
            val w = size.width; val h = size.height; val stroke = 2.dp.toPx()
            drawLine(color, Offset(w * 0.75f, 0f), Offset(w * 0.25f, h * 0.5f), stroke, StrokeCap.Round)
            drawLine(color, Offset(w * 0.25f, h * 0.5f), Offset(w * 0.75f, h), stroke, StrokeCap.Round)
        },
    )
}

/** 页面顶部导航栏：左侧 44dp 返回区 + 居中粗体标题。 */
@Composable
fun DZNavBar(title: String, onBack: () -> Unit, backgroundColor: Color = Color.White) {
    Box(
        modifier = Modifier.fillMaxWidth().background(backgroundColor).statusBarsPadding().height(44.dp),
    ) {
        Box(
            modifier = Modifier.align(Alignment.CenterStart).size(44.dp)
                .semantics { contentDescription = "返回" }
                .clickableNoRipple(onBack),
            contentAlignment = Alignment.Center,
        ) { BackArrow(DZ.text01) }
        Text(
            text = title,
            color = DZ.text01,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.Center),
        )
    }
}

/** 带导航栏的页面：导航栏下方放内容。 */
@Composable
fun DZPageContainer(
    title: String,
    onBack: () -> Unit,
    navBarColor: Color = Color.White,
    content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(Color.White)) {
        DZNavBar(title, onBack, navBarColor)
        content()
    }
}
