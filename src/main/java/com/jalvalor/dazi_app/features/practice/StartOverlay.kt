/*
 * Three full-screen practice composables: a start overlay, a notice that an external keyboard is
 * required, and a completion screen. None holds state of its own, and every action goes back to
 * the caller through lambdas. The start and completion screens pass the same callbacks to their
 * buttons and to KeyShortcutCapture, so a tap and a key press lead to the same action. The notice
 * also writes a preference flag when the user opts out of further reminders.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.KeySound
import kotlinx.coroutines.delay

@Composable
fun StartOverlay(onStart: () -> Unit) {
    // The whole overlay is clickable, so a tap anywhere calls onStart. A null indication hides the
    // ripple, and the remembered interaction source stays the same across recompositions.
    Box(Modifier.fillMaxSize().background(PUI.overlay).clickable(
        interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onStart,
    ), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            PracticeStartButton("点击开始", false, onClick = onStart)
            Text("或按 Enter 键开始", fontSize = 14.sp, color = hexColor("#666666"))
        }
        // Because it comes last in the Box, it sits above the column. It receives onStart as
        // onEnter, which matches the Enter hint shown above it.
        KeyShortcutCapture(onEnter = onStart)
    }
}

/**
 * Hiding the modal is the caller's job, since both buttons call onDismiss. Only the left button
 * also stores the don't-remind flag before calling it.
 */
@Composable
fun KeyboardModalView(onDismiss: () -> Unit) {
    // Swallows taps so they don't reach the content behind the modal
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable(
        interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {},
    ), contentAlignment = Alignment.Center) {
        // The background is applied before the padding, so the white rounded card takes in the
        // 32dp inner padding. widthIn caps the card at 300dp, so the text wraps on wide screens.
        Column(Modifier.widthIn(max = 300.dp).background(Color.White, RoundedCornerShape(24.dp)).padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("指法练习必须连接【外接键盘】才能使用", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = DZ.text02)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(buildAnnotatedString { withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("方式一：") }; append("手机/平板接入蓝牙键盘") }, fontSize = 14.sp, color = DZ.text02)
                Text(buildAnnotatedString { withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("方式二：") }; append("手机/平板用OTG转接头接USB键盘或使用Type-C接口键盘") }, fontSize = 14.sp, color = DZ.text02)
            }
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both buttons use weight(1f), so they split the row evenly after the 12dp gap.
                Box(Modifier.weight(1f).height(40.dp).border(1.dp, hexColor("#D1D1D1"), RoundedCornerShape(20.dp)).scalePressClickable {
                    // Remember the choice so the modal is not shown again
                    UserStore.prefs.edit().putBoolean(PracticeStorageKey.KEYBOARD_MODAL_DONT_REMIND, true).apply()
                    onDismiss()
                }, contentAlignment = Alignment.Center) { Text("不再提醒", fontSize = 15.sp, color = DZ.text02) }
                Box(Modifier.weight(1f).height(40.dp).background(PUI.brand, RoundedCornerShape(20.dp)).scalePressClickable(onClick = onDismiss), contentAlignment = Alignment.Center) { Text("我知道了", fontSize = 15.sp, color = DZ.text01, fontWeight = FontWeight.Medium) }
            }
        }
    }
}

@Composable
fun InstructionCompleteView(message: String = "你真棒！请开始新的练习吧", onRetry: () -> Unit, onContinue: () -> Unit) {
    // LaunchedEffect(Unit) runs once each time the view enters composition. If the view leaves
    // within 500ms, the coroutine is cancelled and no sound plays.
    LaunchedEffect(Unit) { delay(500); KeySound.playGood() }
    Box(Modifier.fillMaxSize().background(PUI.brand)) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            PracticeImage("https://cdn.example/mp/imgs/instruction-complete.png", Modifier.size(200.dp))
            Spacer(Modifier.height(40.dp))
            Text(message, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, color = hexColor("#333333"))
            // The trailing spacer sits inside a vertically centred column, so it lifts the image
            // and text by 50dp, half of the 100dp. This keeps them clear of the bottom button bar.
            Spacer(Modifier.height(100.dp))
        }
        Column(Modifier.align(Alignment.BottomCenter)) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(hexColor("#F5F5F5")))
            // navigationBarsPadding comes after the white background, so white fills the area
            // behind the system navigation bar. The 20dp padding then applies inside that inset.
            Row(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(20.dp), horizontalArrangement = Arrangement.spacedBy(15.dp)) {
                StageNavButton("再来一遍/R", false, Modifier.weight(1f), onRetry)
                StageNavButton("继续/Enter", true, Modifier.weight(1f), onContinue)
            }
        }
        // retryEnabled turns on the retry key path. The R and Enter shown in the button labels map
        // to onRetry and onContinue, the same lambdas the two buttons use.
        KeyShortcutCapture(retryEnabled = true, onEnter = onContinue, onRetry = onRetry)
    }
}
