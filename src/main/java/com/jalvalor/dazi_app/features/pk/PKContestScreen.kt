/*
 * Runs one PK typing race and its result screens. Words come from the room's lessonList. PKSession
 * flags start a 3-2-1 countdown and, when the contest ends, the outcome calculation. Each
 * correctly typed word advances a local index and sends a "progress" message to the room, while
 * both progress bars read the values PKSession holds. All per-match state is remembered inside
 * PKContestScreen. Once a result exists, it overlays either a two-stage victory card or a
 * defeat/draw card, and both offer another match or leaving. Leaving the screen stops audio and
 * disconnects the session.
 */
package com.jalvalor.dazi_app.features.pk

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvalor.dazi_app.app.AppRoute
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.net.ApiClient
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import kotlinx.coroutines.delay
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.roundToInt

/** 准备倒计时：HIDDEN 不显示，READY 3-2-1，GO 开始。 */
private enum class PKReadyStage { HIDDEN, READY, GO }

/**
 * Same three outcomes as PKResult.Kind, used by the result views of this file.
 */
private enum class PKResultType { VICTORY, DEFEAT, DRAW }

/** 胜利页的两个阶段：胜利弹层 → 领奖页。 */
enum class PKVictoryStage {
    /**
     * VICTORY is the first stage, and REWARD follows it.
     */
    VICTORY,
    REWARD
}

/** 判定态。 */
enum class PKInputState {
    /**
     * NORMAL carries no verdict; CORRECT and WRONG are the two verdicts.
     */
    NORMAL,
    CORRECT,
    WRONG,
}

/**
 * PK 对局页：准备倒计时 → 逐个输入房间下发的词语（进度以 "progress" 房间消息上报，双方进度取自房间状态）
 * → 对局结束（endContest）后显示胜利/领奖或结果页。
 */
@Composable
fun PKContestScreen(type: Int) {
    val user = UserStore.userInfo
    // A null room state gives an empty string; parsing then fails and the split leaves no words,
    // so once typing starts the finished text shows at once.
    val lessonList = PKSession.state?.lessonList.orEmpty()
    // lessonList is a JSON array of words; a plain comma-separated list is read too.
    val words = remember(lessonList) {
        // Any failure on the JSON path, including an element that is not a primitive, falls back
        // to splitting on ASCII and full-width commas and dropping blanks; for example "苹果， 香蕉,,"
        // gives [苹果, 香蕉].
        runCatching { ApiClient.json.parseToJsonElement(lessonList).jsonArray.map { it.jsonPrimitive.content } }
            .getOrElse { lessonList.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() } }
    }
    var readyStage by remember { mutableStateOf(PKReadyStage.HIDDEN) }
    var countdown by remember { mutableIntStateOf(3) }
    // typing turns true after the countdown and is never set back here. It gates the word display
    // and the answer field's focus, and stops a second countdown.
    var typing by remember { mutableStateOf(false) }
    // index is both the number of words typed correctly and the position of the current word; it
    // equals words.size once all are done.
    var index by remember { mutableIntStateOf(0) }
    var input by remember { mutableStateOf("") }
    var inputState by remember { mutableStateOf(PKInputState.NORMAL) }
    var rival by remember { mutableStateOf<PKPlayerState?>(null) }
    var result by remember { mutableStateOf<PKResult?>(null) }
    var victoryStage by remember { mutableStateOf(PKVictoryStage.VICTORY) }

    // Keyed on Unit, so the opening music starts once on entry and the cleanup runs only when the
    // screen leaves composition.
    DisposableEffect(Unit) {
        PKAudioManager.play("bgm1.mp3", 0.5f, true)
        // Audio stops first, then the session disconnects; the leave sound plays on its own.
        onDispose {
            PKAudioManager.stopAll()
            PKSession.disconnect()
            PKAudioManager.play("leave.mp3", 0.7f)
        }
    }
    // The opponent is kept, so names and avatars stay after the room state is cleared.
    LaunchedEffect(PKSession.opponent) { PKSession.opponent?.let { rival = it } }

    // startContest → 3 s countdown (the server starts the clock 3 s after it) → typing.
    LaunchedEffect(PKSession.contestStarted) {
        // The guard ends the effect when contestStarted turns false, or when it fires again after
        // typing has begun, so the countdown never repeats.
        if (!PKSession.contestStarted || typing) return@LaunchedEffect
        readyStage = PKReadyStage.READY
        PKAudioManager.play("countdown3.mp3", 1f)
        // Three one-second steps show 3, 2 and 1, so GO appears about 3 s after the start.
        for (i in 3 downTo 1) { countdown = i; delay(1000) }
        readyStage = PKReadyStage.GO
        // typing becomes true while GO is still on screen, so the player can already type during
        // the 500 ms before the overlay hides.
        typing = true
        delay(500)
        readyStage = PKReadyStage.HIDDEN
    }

    // endContest (or roomDissolve) → result, once. The final state patch (ranks, counts) follows the
    // message, so it is read a moment later.
    LaunchedEffect(PKSession.contestEnded) {
        // The result != null check keeps the outcome computed only once, even if contestEnded
        // changes again.
        if (!PKSession.contestEnded || result != null) return@LaunchedEffect
        delay(500)
        val me = PKSession.me
        val op = PKSession.opponent
        // Opponent progress is a percentage turned back into a word count: 45.0 of 10 words is
        // 4.5, which roundToInt makes 5.
        val opCount = ((op?.progress ?: 0.0) * words.size / 100).roundToInt()
        // Ranks decide when the server gave both; otherwise the words done.
        val comparison = if (me != null && op != null && me.rank > 0 && op.rank > 0) op.rank.compareTo(me.rank) else index.compareTo(opCount)
        val kind = if (comparison > 0) PKResult.Kind.VICTORY else if (comparison < 0) PKResult.Kind.DEFEAT else PKResult.Kind.DRAW
        // The duration is truncated to a whole number (12.9 becomes 12), and the same result
        // object is stored in PKSession.lastResult.
        result = PKResult(kind, index, opCount, (me?.duration ?: 0.0).toInt()).also { PKSession.lastResult = it }
        PKAudioManager.stop("bgm1.mp3")
        if (kind == PKResult.Kind.VICTORY) PKAudioManager.play("win1.mp3", 1f) else PKAudioManager.play("bgm3.mp3", 0.5f, true)
    }

    // submit compares the trimmed input with the current word. A miss only marks WRONG and keeps
    // the text; a match advances index, clears the input and reports progress.
    fun submit() {
        // Past the last word, or with no words, there is nothing to submit, so the division below
        // never runs on an empty list.
        val word = words.getOrNull(index) ?: return
        if (input.trim() != word) { inputState = PKInputState.WRONG; return }
        inputState = PKInputState.CORRECT
        index++
        input = ""
        // progress is the percentage of words done, with count as the raw number: 3 of 8 words
        // sends count 3 and progress 37.5.
        PKSession.send("progress", mapOf("count" to index, "progress" to index * 100.0 / words.size))
    }

    val title = if (type == 1) "单个词语比速度" else "单个成语比速度"
    val leftName = user.nickname.ifEmpty { "我" }
    val leftAvatar = user.avatar.ifEmpty { PKAssets.defaultHeader }
    // An empty or missing rival name or avatar falls back to defaults, just as an empty own
    // nickname or avatar does above.
    val rightName = rival?.name?.ifEmpty { null } ?: "对手"
    val rightAvatar = rival?.avatar?.ifEmpty { null } ?: PKAssets.defaultHeader

    Box(Modifier.fillMaxSize().background(hexColor("#153195"))) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Both bars read PKSession values rather than the local index, so the own bar follows
            // what the room reports.
            PlayerProgress(leftName, leftAvatar, PKSession.me?.progress ?: 0.0, hexColor("#3B82F6"))
            PlayerProgress(rightName, rightAvatar, PKSession.opponent?.progress ?: 0.0, hexColor("#C6260E"))
            // word is null both when there are no words and after the last one is typed. The when
            // below shows waiting text before typing starts and the finished text after that.
            val word = words.getOrNull(index)
            when {
                !typing -> Text("等待开始...", color = Color.White, fontSize = 18.sp)
                word == null -> Text("已完成，等待结果...", color = Color.White, fontSize = 18.sp)
                else -> {
                    // The position is shown 1-based, so index 2 of 10 words shows "第 3/10 个".
                    Text("第 ${index + 1}/${words.size} 个", color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                    Text(word, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Every edit resets the verdict, and the field submits as soon as the trimmed text
            // equals the shown word, so no submit key is needed. done is true from the last word
            // on, and focus is requested only while a word is shown and no result exists.
            PKAnswerField(
                text = input,
                onTextChange = {
                    input = it
                    inputState = PKInputState.NORMAL
                    if (it.trim() == word) submit()
                },
                color = if (inputState == PKInputState.WRONG) hexColor("#E53935") else hexColor("#222222"),
                done = index >= words.size - 1,
                focused = typing && word != null && result == null,
                onSubmit = { submit() },
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(8.dp),
            )
            // CORRECT stays until the next edit, so "正确" shows after each accepted word until the
            // player types again.
            when (inputState) {
                PKInputState.CORRECT -> Text("正确", color = hexColor("#4CAF50"), fontSize = 16.sp)
                PKInputState.WRONG -> Text("错误，请重新输入", color = hexColor("#FF8A80"), fontSize = 16.sp)
                PKInputState.NORMAL -> Unit
            }
        }

        // The overlay is drawn after the column, so it covers the whole page; READY shows the
        // countdown number and GO shows "GO!".
        if (readyStage != PKReadyStage.HIDDEN) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
                Text(
                    if (readyStage == PKReadyStage.READY) "$countdown" else "GO!",
                    color = Color.White, fontSize = 96.sp, fontWeight = FontWeight.Bold,
                )
            }
        }

        val r = result
        if (r != null) {
            // This relies on PKResultType and PKResult.Kind sharing constant names; valueOf throws
            // IllegalArgumentException for a name PKResultType lacks.
            val resultType = PKResultType.valueOf(r.kind.name)
            // The room is left first, so the waiting screen does not start from this room's state.
            val onAgain = { PKSession.disconnect(); pkReplaceTopRoute(AppRoute.PKWaiting(type)) }
            // Home → detail → contest: leaving the PK flow returns to PK home.
            val onLeave = { pkPopRoutes(2) }
            if (resultType == PKResultType.VICTORY) {
                // victoryStage lives in this screen, so the claim button switches the same card to
                // the reward stage and plays the second win sound.
                VictoryStageContent(
                    resultType, victoryStage, r.myCount, r.opponentCount, leftName, rightName, leftAvatar, rightAvatar,
                    words.size, PKSession.inviteMode,
                    onClaim = { victoryStage = PKVictoryStage.REWARD; PKAudioManager.play("win2.mp3", 1f) },
                    onAgain = onAgain,
                    onLeave = onLeave,
                )
            } else {
                // ratio is my share of both counts: 3 and 1 give 0.75, and 0 and 0 give 0.5 so
                // there is no division by zero.
                ResultContent(
                    title, resultType,
                    if (r.myCount + r.opponentCount == 0) 0.5f else r.myCount.toFloat() / (r.myCount + r.opponentCount),
                    r.myCount, r.opponentCount, leftName, rightName, leftAvatar, rightAvatar, words.size, PKSession.inviteMode,
                    onAgain = onAgain,
                    onLeave = onLeave,
                )
            }
        }
    }
}

@Composable
private fun PlayerProgress(name: String, avatar: String, progress: Double, color: Color) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        AsyncImage(avatar, null, Modifier.size(44.dp).clip(CircleShape).border(2.dp, color, CircleShape), contentScale = ContentScale.Crop)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(name, color = Color.White, fontSize = 14.sp, maxLines = 1)
            Box(Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp)).background(Color.White.copy(alpha = 0.25f))) {
                // The bar width is progress / 100 clamped to 0..1: 37.5 fills 0.375 of the track,
                // and 120 fills all of it.
                Box(Modifier.fillMaxWidth((progress / 100).toFloat().coerceIn(0f, 1f)).height(10.dp).background(color))
            }
        }
        Text("${progress.roundToInt()}%", color = Color.White, fontSize = 14.sp)
    }
}

/** 双方头像、昵称与完成数。 */
@Composable
private fun ScoreRow(leftCount: Int, rightCount: Int, leftName: String, rightName: String, leftAvatar: String, rightAvatar: String, turnCount: Int) {
    // The score text is inserted just before the second player, so the row reads left player,
    // score, right player. The Row and the total Text below are emitted as siblings into the
    // caller's column.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        listOf(leftName to leftAvatar, rightName to rightAvatar).forEachIndexed { i, (name, avatar) ->
            if (i == 1) Text("$leftCount : $rightCount", color = hexColor("#153195"), fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Column(Modifier.width(72.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                AsyncImage(avatar, null, Modifier.size(56.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                Text(name, color = hexColor("#333333"), fontSize = 13.sp, maxLines = 1)
            }
        }
    }
    Text("共 $turnCount 个", color = hexColor("#666666"), fontSize = 14.sp)
}

@Composable
private fun ResultButton(label: String, color: String, onClick: () -> Unit) {
    // Clipping before the background makes a pill shape. The clickable comes before the padding,
    // so taps anywhere on the pill, padding included, trigger onClick.
    Text(
        label,
        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(22.dp)).background(hexColor(color)).clickableNoRipple(onClick)
            .padding(horizontal = 28.dp, vertical = 10.dp),
    )
}

@Composable
private fun ResultCard(content: @Composable () -> Unit) {
    // The scrim dims the whole screen and centres a white card. The first 24dp padding is the
    // outer margin, and the 24dp after the clip and background pads the content.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(24.dp).fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}

private fun headline(resultType: PKResultType) = when (resultType) {
    PKResultType.VICTORY -> "胜利"
    PKResultType.DEFEAT -> "失败"
    PKResultType.DRAW -> "平局"
}

/** 胜利弹层（onClaim 领奖）→ 领奖页（onAgain 再来一局，onLeave 返回）。inviteMode：好友房，再来一局改为再次邀请。 */
@Composable
private fun VictoryStageContent(
    resultType: PKResultType,
    stage: PKVictoryStage,
    leftCount: Int,
    rightCount: Int,
    leftName: String,
    rightName: String,
    leftAvatar: String,
    rightAvatar: String,
    turnCount: Int,
    inviteMode: Boolean,
    onClaim: () -> Unit,
    onAgain: () -> Unit,
    onLeave: () -> Unit,
) = ResultCard {
    // The VICTORY stage shows the score and the claim button; any other stage shows the reward
    // page with the replay and leave buttons.
    if (stage == PKVictoryStage.VICTORY) {
        Text(headline(resultType), color = hexColor("#F5A623"), fontSize = 40.sp, fontWeight = FontWeight.Bold)
        ScoreRow(leftCount, rightCount, leftName, rightName, leftAvatar, rightAvatar, turnCount)
        ResultButton("领取奖励", "#F5A623", onClaim)
    } else {
        Text("领奖", color = hexColor("#F5A623"), fontSize = 32.sp, fontWeight = FontWeight.Bold)
        AsyncImage(leftAvatar, null, Modifier.size(72.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        Text("$leftName 胜场 +1", color = hexColor("#333333"), fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Text("完成 $leftCount/$turnCount 个", color = hexColor("#666666"), fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // In invite mode only the label changes; the same onAgain callback runs.
            ResultButton(if (inviteMode) "再次邀请" else "再来一局", "#3B82F6", onAgain)
            ResultButton("返回", "#999999", onLeave)
        }
    }
}

/** 失败 / 平局结果页：比分条按 ratio（我方完成数占比）分色；onAgain 再来一局，onLeave 返回。 */
@Composable
private fun ResultContent(
    title: String,
    resultType: PKResultType,
    ratio: Float,
    leftCount: Int,
    rightCount: Int,
    leftName: String,
    rightName: String,
    leftAvatar: String,
    rightAvatar: String,
    turnCount: Int,
    inviteMode: Boolean,
    onAgain: () -> Unit,
    onLeave: () -> Unit,
) = ResultCard {
    Text(title, color = hexColor("#666666"), fontSize = 14.sp)
    Text(headline(resultType), color = hexColor(if (resultType == PKResultType.DRAW) "#3B82F6" else "#C6260E"), fontSize = 40.sp, fontWeight = FontWeight.Bold)
    ScoreRow(leftCount, rightCount, leftName, rightName, leftAvatar, rightAvatar, turnCount)
    // The row's red background shows wherever the blue part does not cover it.
    Row(Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp)).background(hexColor("#C6260E"))) {
        // Modifier.weight needs a value greater than zero, so each part is added only when its
        // share is positive: ratio 1 gives an all-blue bar and ratio 0 an all-red one.
        if (ratio > 0f) Box(Modifier.weight(ratio).height(10.dp).background(hexColor("#3B82F6")))
        if (ratio < 1f) Box(Modifier.weight(1f - ratio).height(10.dp))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        ResultButton(if (inviteMode) "再次邀请" else "再来一局", "#3B82F6", onAgain)
        ResultButton("返回", "#999999", onLeave)
    }
}
