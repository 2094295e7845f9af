/*
 * Shows a full-screen consent gate that calls onAccepted only when the user agrees to the service
 * agreement and privacy policy. Two pieces of remembered state drive it: confirm picks which card
 * is drawn, and openPage, when set, lays an in-app web page over the card. Both cards share the
 * link-building helper, the white card shell and the two button styles, so the cards differ only
 * in their text and in what the secondary button does. Accepting is left entirely to the caller,
 * while exiting finishes the task through the current Activity.
 */
package com.jalvalor.dazi_app.features.launch

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import com.jalvalor.dazi_app.features.login.LoginWebviewScreen

/**
 * 首次启动向用户说明"服务协议"和"隐私政策"并取得同意后才能进入应用。内部按
 * confirm 拆成两张卡切换：
 * - 未拒绝：首次确认卡，"同意并接受"（→onAccepted）/"暂不同意"（→confirm）
 * - 拒绝后：二次确认卡，"同意并继续"（→onAccepted）/"退出应用"（→finishAndRemoveTask）
 *
 * activity 为 null 时"退出应用"按钮不做任何事，不强转。
 */
@Composable
fun PrivacyConsentScreen(onAccepted: () -> Unit) {
    // The safe cast gives null for any context that is not an Activity instance, so exiting then
    // has nothing to finish.
    val activity = LocalContext.current as? Activity
    // Only the refuse button changes this, and nothing here sets it back to false, so after one
    // refusal the first card is not shown again while this state is remembered.
    var confirm by remember { mutableStateOf(false) }
    // A null value means no agreement page is open; a non-null value is the page being shown over
    // the card.
    var openPage by remember { mutableStateOf<ConsentPage?>(null) }

    // 返回处理器：正在看协议子页时关闭子页
    BackHandler(enabled = openPage != null) {
        // The handler is enabled only while a page is open, so a back press with no page open
        // passes to the next handler instead of being consumed here.
        if (openPage != null) openPage = null
    }

    // 主色背景 + 居中卡片
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DZ.primary),
        contentAlignment = Alignment.Center,
    ) {
        // A refusal does not leave the screen; it only swaps in the second card, whose exit button
        // is the only path out besides accepting.
        if (!confirm) {
            FirstConsentCard(
                onOpen = { openPage = it },
                onAccept = onAccepted,
                onRefuse = { confirm = true },
            )
        } else {
            SecondConfirmCard(
                onOpen = { openPage = it },
                onAccept = onAccepted,
                onExit = { activity?.finishAndRemoveTask() },
            )
        }
        // The overlay is declared after the card inside the same Box, so it is drawn above the
        // card and fills the screen while the card stays composed underneath.
        openPage?.let { page ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Closing the page from its own back control clears the same state as the system
                // back handler, so both routes return to the card.
                LoginWebviewScreen(url = page.url, title = page.title, onBack = { openPage = null })
            }
        }
    }
}

/** 首次确认卡。 */
@Composable
private fun FirstConsentCard(
    onOpen: (ConsentPage) -> Unit,
    onAccept: () -> Unit,
    onRefuse: () -> Unit,
) {
    ConsentCard("服务协议和隐私政策") {
        Text(
            text = buildAnnotatedString {
                append("　　请你务必审慎阅读、充分理解“服务协议”和“隐私政策”各条款，包括但不限于：为了更好的向你提供服务，我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能。\n")
                append("　　你可阅读")
                // The clickable links sit in the middle of the sentence, so they must be appended
                // between the two plain-text segments.
                appendAgreementLinks(onOpen)
                append("了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务。")
            },
            modifier = Modifier.padding(top = 16.dp),
            color = DZ.text03,
            fontSize = 13.sp,
            lineHeight = 22.sp,
        )
        // The button fills the card's inner width: 300dp minus 24dp padding on each side gives
        // 252dp. Its 50 percent corner shape on a 44dp height gives a 22dp radius, which makes it
        // pill-shaped.
        PrimaryButton(
            text = "同意并接受",
            modifier = Modifier.padding(top = 24.dp),
            onClick = onAccept,
        )
        TextButton(text = "暂不同意", onClick = onRefuse)
    }
}

/** 二次确认卡。 */
@Composable
private fun SecondConfirmCard(
    onOpen: (ConsentPage) -> Unit,
    onAccept: () -> Unit,
    onExit: () -> Unit,
) {
    ConsentCard("确认提示") {
        Text(
            text = buildAnnotatedString {
                append("　　进入应用前，你需先同意")
                appendAgreementLinks(onOpen)
                append("，否则将退出应用。")
            },
            modifier = Modifier.padding(top = 16.dp),
            color = DZ.text03,
            fontSize = 13.sp,
            lineHeight = 22.sp,
        )
        PrimaryButton(
            text = "同意并继续",
            modifier = Modifier.padding(top = 24.dp),
            onClick = onAccept,
        )
        TextButton(text = "退出应用", onClick = onExit)
    }
}

/** 应用内打开协议片段：《服务协议》和《隐私政策》两个可点击链接。 */
private fun AnnotatedString.Builder.appendAgreementLinks(onOpen: (ConsentPage) -> Unit) {
    // Each link uses a Clickable annotation, so a tap calls onOpen with a ConsentPage and lets the
    // parent show it in the app rather than in a browser; the tags "service" and "privacy" tell
    // the two spans apart.
    withLink(
        LinkAnnotation.Clickable(
            "service",
            TextLinkStyles(SpanStyle(color = DZ.primary01)),
        ) { onOpen(ConsentPage("https://www.app.example/service", "服务协议")) },
    ) { append("《服务协议》") }
    append("和")
    withLink(
        LinkAnnotation.Clickable(
            "privacy",
            TextLinkStyles(SpanStyle(color = DZ.primary01)),
        ) { onOpen(ConsentPage("https://www.app.example/privacy", "隐私政策")) },
    ) { append("《隐私政策》") }
}

/** 白色圆角卡片外壳。 */
@Composable
private fun ConsentCard(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .width(300.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            // 卡片本身点击空操作（消费点击）
            .clickableNoRipple { }
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = DZ.text01,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        // The content goes below the title in the same column, and each child adds its own top
        // padding for spacing.
        content()
    }
}

/** 主色胶囊按钮。 */
@Composable
private fun PrimaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // 背景 primary，文字 text
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(50))
            .background(DZ.primary)
            .clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = DZ.text, fontSize = 16.sp)
    }
}

/** 文字次按钮（text03 色）。 */
@Composable
private fun TextButton(text: String, onClick: () -> Unit) {
    // Padding is applied before the click modifier, so the 16dp gap above the text is not part of
    // the tap area.
    Text(
        text = text,
        modifier = Modifier
            .padding(top = 16.dp)
            .clickableNoRipple(onClick),
        color = DZ.text03,
        fontSize = 14.sp,
    )
}
