/*
 * Renders the result screen after a practice test: it judges pass or fail by comparing a
 * PracticeStatistics with the thresholds in a TestFeedbackConfig, then shows a title, a data card
 * with accuracy, speed, duration and a hint, and a points card. TestFeedbackView derives every
 * displayed value once and passes plain strings and numbers down to the private cards, which keep
 * no state. The retry and continue buttons and KeyShortcutCapture share the onRetry and onContinue
 * callbacks. The submitting flag hides retry, blocks continue clicks and is passed to
 * KeyShortcutCapture as enabled = !submitting.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.ui.BackArrow
import com.jalvalor.dazi_app.core.ui.clickableNoRipple

/**
 * points is the reward shown only on a pass, and a failed run shows +0. A null or empty title
 * falls back to a pass or fail heading chosen by isPassed.
 */
@Composable
fun TestFeedbackView(
    title: String? = null,
    statistics: PracticeStatistics,
    config: TestFeedbackConfig = TestFeedbackConfig(),
    points: Int = 15,
    totalPoints: Int = 0,
    continueText: String = "继续/Enter",
    retryText: String = "再来一遍/R",
    showRetry: Boolean = true,
    showContinue: Boolean = true,
    submitting: Boolean = false,
    onRetry: () -> Unit = {},
    onContinue: () -> Unit = {},
    onBack: () -> Unit = {},
) {
    // Passing needs all three thresholds at once, and every bound is inclusive, so a duration
    // equal to maxDuration or an accuracy equal to minAccuracy still passes.
    val isPassed = statistics.duration <= config.maxDuration &&
        statistics.accuracy >= config.minAccuracy &&
        statistics.speed >= config.minSpeed
    val displayTitle = title.orEmpty().ifEmpty { if (isPassed) "恭喜你完成练习" else "未完成练习" }
    // On a failure only the first broken rule is reported, checked in the order duration,
    // accuracy, speed. A run that is both over time and too inaccurate gets only the duration
    // message. Thresholds are cut with toInt() so the hint shows whole numbers.
    val feedbackText = when {
        isPassed -> "你的打字速度超过了75%的用户，再接再厉哦"
        statistics.duration > config.maxDuration -> "这个关卡的最大时长为${config.maxDuration.toInt()}秒，请提高打字速度"
        statistics.accuracy < config.minAccuracy -> "这个关卡的最低通关准确率为${config.minAccuracy.toInt()}%，请先提高打字的准确率，而不是一味追求打字速度"
        statistics.speed < config.minSpeed -> "这个关卡的最低通关速度为${config.minSpeed.toInt()}字/分钟，请提高打字速度"
        else -> "未达到通关要求，请继续努力"
    }
    // Durations of 60 or more are split with /60 and %60 into minutes and remaining seconds.
    // Shorter ones are shown in seconds alone.
    val durationText = if (statistics.duration >= 60) "${statistics.duration / 60}分${statistics.duration % 60}秒" else "${statistics.duration}秒"

    // The outer Box layers the scrolling content and the bottom button row, so the row is drawn
    // over the content rather than below it.
    Box(Modifier.fillMaxSize().background(PUI.brand)) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().statusBarsPadding().height(44.dp)) {
                Box(Modifier.align(Alignment.CenterStart).size(44.dp).clickableNoRipple(onBack), contentAlignment = Alignment.Center) { BackArrow(DZ.text02) }
            }
            // weight(1f) gives the scrolling column all the height left under the 44dp top bar.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 8.dp)) {
                Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 0.dp)) {
                    PracticeImage("https://cdn.example/mp/imgs/duck-wik.png", Modifier.align(Alignment.TopEnd).offset(x = (-10).dp, y = 25.dp).size(100.dp))
                    Text(displayTitle, color = DZ.text02, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(16.dp))
                DataCard(statistics, durationText, feedbackText, Modifier.padding(horizontal = 16.dp))
                Spacer(Modifier.height(12.dp))
                PointsCard(if (isPassed) points else 0, totalPoints, Modifier.padding(horizontal = 16.dp))
                // This trailing space lets the points card scroll clear of the button row that
                // overlays the bottom of this column.
                Spacer(Modifier.height(120.dp))
            }
        }
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.White).navigationBarsPadding().padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Retry disappears while submitting. The continue button stays instead and changes its
            // look.
            if (showRetry && !submitting) {
                Box(
                    Modifier.weight(1f).height(48.dp).background(Color.White, RoundedCornerShape(24.dp)).border(1.dp, "#DDDDDD".hexColor(), RoundedCornerShape(24.dp)).scalePressClickable(onClick = onRetry),
                    contentAlignment = Alignment.Center,
                ) { Text(retryText, color = DZ.text02, fontSize = 16.sp, fontWeight = FontWeight.Medium) }
            }
            if (showContinue) {
                // While submitting, the click handler stays attached but does nothing, so the
                // button keeps its place and shows the spinner and the submitting label below.
                val buttonModifier = Modifier.weight(1f).height(48.dp).background(if (submitting) PUI.brand.copy(alpha = 0.7f) else PUI.brand, RoundedCornerShape(24.dp)).scalePressClickable { if (!submitting) onContinue() }
                Box(buttonModifier, contentAlignment = Alignment.Center) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (submitting) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = DZ.text02, strokeWidth = 2.dp)
                        Text(if (submitting) "提交中..." else continueText, color = DZ.text02, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
        // Keyboard shortcuts get the same callbacks as the buttons and are disabled while
        // submitting. retryEnabled follows showRetry.
        KeyShortcutCapture(
            enabled = !submitting,
            retryEnabled = showRetry,
            onEnter = onContinue,
            onRetry = onRetry,
        )
    }
}

/**
 * Lays out a header, a row of three stats, and the duck image with a speech bubble holding the
 * highlighted feedback text.
 */
@Composable
private fun DataCard(statistics: PracticeStatistics, durationText: String, feedbackText: String, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().heightIn(min = 232.dp).background(Color.White, RoundedCornerShape(20.dp)).padding(horizontal = 16.dp, vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        CardHeader("练习数据")
        // Equal weighted spacers split the leftover width evenly between the three stat columns,
        // pushing the first and last to the row's edges.
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            StatColumn("准确率", "${statistics.accuracy}%"); Spacer(Modifier.weight(1f))
            StatColumn("速度", "${statistics.speed}字/分钟"); Spacer(Modifier.weight(1f))
            StatColumn("用时", durationText)
        }
        Row {
            PracticeImage("https://cdn.example/mp/imgs/duck1.png", Modifier.size(44.dp))
            Spacer(Modifier.width(4.dp))
            Row {
                // Speech-bubble tail pointing left towards the duck image
                Box(Modifier.padding(top = 14.dp).size(width = 8.dp, height = 12.dp).drawBehind {
                    // The triangle runs from the top-right corner to the middle of the left edge
                    // and back to the bottom-right. It is filled with the bubble's colour so the
                    // tail and the bubble read as one shape.
                    val path = Path().apply { moveTo(size.width, 0f); lineTo(0f, size.height / 2f); lineTo(size.width, size.height); close() }
                    drawPath(path, "#F5F7FA".hexColor())
                })
                Box(Modifier.background("#F5F7FA".hexColor(), RoundedCornerShape(12.dp)).padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(feedbackText.highlightNumbers(), color = DZ.text02, fontSize = 14.sp, lineHeight = 22.sp)
                }
            }
        }
    }
}

// Highlights numbers together with a following "%", "秒" or "字/分钟" unit
private fun String.highlightNumbers() = buildAnnotatedString {
    // Walks the string once by index. Each run of digits, plus a unit directly after it, becomes
    // one styled span, and every other character is copied unstyled.
    var index = 0
    while (index < length) {
        if (this@highlightNumbers[index].isDigit()) {
            val start = index
            while (index < length && this@highlightNumbers[index].isDigit()) index++
            if (index < length && (this@highlightNumbers[index] == '%' || this@highlightNumbers[index] == '秒')) index++
            else if (startsWith("字/分钟", index)) index += 4
            // Example: in 最低通关准确率为90%，the digit run 90 stops at %, which is taken too, so 90% is
            // emitted as one span. For 30字/分钟 the four unit characters are added by index += 4. A
            // decimal such as 7.5 would come out as two spans around a plain dot.
            withStyle(SpanStyle(color = "#FF8C00".hexColor(), fontWeight = FontWeight.Bold)) { append(this@highlightNumbers.substring(start, index)) }
        } else {
            append(this@highlightNumbers[index]); index++
        }
    }
}

/**
 * Stacks a grey label over a larger bold value, both centred horizontally.
 */
@Composable
private fun StatColumn(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = "#999999".hexColor(), fontSize = 14.sp); Text(value, color = DZ.text02, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun CardHeader(title: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The two 12dp circles overlap by 4dp inside a 22dp box. The first is shifted 8dp right,
        // and the second, drawn later, sits on top at the left.
        Box(Modifier.width(22.dp).height(12.dp)) {
            Box(Modifier.offset(x = 8.dp).size(12.dp).background("#FFDE08".hexColor(), CircleShape))
            Box(Modifier.size(12.dp).background("#FFA500".hexColor(), CircleShape))
        }
        Text(title, color = DZ.text02, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun PointsCard(points: Int, totalPoints: Int, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().heightIn(min = 232.dp).background(Color.White, RoundedCornerShape(20.dp)).padding(horizontal = 16.dp, vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Wrapping the header in a full-width Row keeps it at the start edge even though this
        // column centres its children. The note row below does the same.
        Row(Modifier.fillMaxWidth()) { CardHeader("积分") }
        // points arrives already zeroed by the caller when the test was not passed.
        Text("+$points", color = "#FF6B00".hexColor(), fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PracticeImage("https://cdn.example/mobile-app/assets/mp/img/coin-icon.png", Modifier.size(20.dp)); Text("本次练习积分", color = "#999999".hexColor(), fontSize = 14.sp)
        }
        Text("累计积分：$totalPoints", color = "#666666".hexColor(), fontSize = 16.sp)
        Row(Modifier.fillMaxWidth()) {
            Text("注：打字练习和PK比赛都可以得到积分奖励哦", color = "#999999".hexColor(), fontSize = 12.sp)
        }
    }
}
