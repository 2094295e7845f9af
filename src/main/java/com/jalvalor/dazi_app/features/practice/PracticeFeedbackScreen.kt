/*
 * Shows the result sheet after a lesson. Whether isSuccess equals 1 chooses the cheering or sad
 * duck animation, the success or fail sound, and the headline. The practice figures, pass
 * requirement and credits come straight from PracticeFeedbackData. The bottom buttons and the
 * keyboard shortcuts call the same onRestart and onNextLesson callbacks. Back defaults to popping
 * the router.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.R
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.ui.BackArrow
import com.jalvalor.dazi_app.core.ui.FeedbackSound
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import kotlinx.coroutines.delay

/**
 * Both frame lists have seven drawables, so a frame index kept from one list is still valid in the
 * other.
 */
private val cheerFrames = listOf(R.drawable.duck_cheer_1, R.drawable.duck_cheer_2, R.drawable.duck_cheer_3,
    R.drawable.duck_cheer_4, R.drawable.duck_cheer_5, R.drawable.duck_cheer_6, R.drawable.duck_cheer_7)
private val sadFrames = listOf(R.drawable.duck_sad_1, R.drawable.duck_sad_2, R.drawable.duck_sad_3,
    R.drawable.duck_sad_4, R.drawable.duck_sad_5, R.drawable.duck_sad_6, R.drawable.duck_sad_7)

/**
 * 成绩单：按引擎的通关规则（[PracticeFeedbackData.isSuccess]）显示过关 / 未过关、练习数据与积分；
 * 「再来一遍」/R 重练本关，「下一关」/Enter 去下一关（锁定时由引擎弹 VIP），返回关闭。
 */
@Composable
fun PracticeFeedbackScreen(
    feedback: PracticeFeedbackData = PracticeFeedbackData(),
    onRestart: () -> Unit = {},
    onNextLesson: () -> Unit = {},
    onBack: () -> Unit = { AppRouter.pop() },
) {
    val passed = feedback.isSuccess == 1
    val frames = if (passed) cheerFrames else sadFrames
    var frame by remember { mutableIntStateOf(0) }
    // Keyed on passed, so the sound plays once per outcome. The loop then runs until the screen
    // leaves composition: seven frames at 150 ms make one cycle of about 1.05 s, and the modulo
    // wraps the index back to 0.
    LaunchedEffect(passed) {
        FeedbackSound.play(if (passed) R.raw.feedback_success else R.raw.feedback_fail)
        while (true) { delay(150); frame = (frame + 1) % frames.size }
    }
    // toInt drops any fractional part of the thresholds, so a minimum speed of 30.9 reads "30".
    val requirement = "通关要求：速度 > ${feedback.minSpeed.toInt()}字/分，正确率 > ${feedback.minAccuracy.toInt()}%，" +
        "用时 < ${feedback.maxDuration.toInt()}秒"

    Box(Modifier.fillMaxSize().background(PUI.brand)) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().statusBarsPadding().height(44.dp)) {
                Box(Modifier.size(44.dp).clickableNoRipple(onBack), contentAlignment = Alignment.Center) { BackArrow(DZ.text02) }
            }
            // weight(1f) gives the scrolling content all the height between the top bar and the
            // bottom buttons, so the buttons stay visible on short screens.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Image(painterResource(frames[frame]), null, Modifier.size(140.dp))
                Text(if (passed) "恭喜过关！" else "未能过关", color = DZ.text02, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                FeedbackCard("练习数据") {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                        FeedbackStat("准确率", "${feedback.accuracy}%")
                        FeedbackStat("速度", "${feedback.speed}字/分")
                        FeedbackStat("用时", "${feedback.duration}秒")
                    }
                    Text(requirement, color = DZ.text03, fontSize = 13.sp)
                }
                FeedbackCard("积分") {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Image(painterResource(R.drawable.cdn_c_credit), null, Modifier.size(28.dp))
                        Text("+${feedback.creditCurrent}", color = Color(0xFFFF6B00), fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    }
                    Text("累计积分：${feedback.creditTotal}", color = DZ.text03, fontSize = 15.sp)
                }
            }
            // The background is applied before navigationBarsPadding, so the white strip extends
            // under the navigation bar while the buttons sit above it.
            Row(
                Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(15.dp),
            ) {
                StageNavButton("再来一遍/R", false, Modifier.weight(1f), onRestart)
                StageNavButton("下一关/Enter", true, Modifier.weight(1f), onNextLesson)
            }
        }
        // Placed last in the Box, the capture takes Enter for the next lesson and the retry key
        // for a restart.
        KeyShortcutCapture(retryEnabled = true, onEnter = onNextLesson, onRetry = onRestart)
    }
}

@Composable
private fun FeedbackCard(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // fillMaxWidth with the default start alignment puts the title at the card's left edge,
        // while the content below stays centred.
        Text(title, color = DZ.text02, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
        content()
    }
}

/**
 * Shows a small grey label above a larger bold value, as used for accuracy, speed and time.
 */
@Composable
private fun FeedbackStat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = DZ.text04, fontSize = 14.sp)
        Text(value, color = DZ.text02, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
