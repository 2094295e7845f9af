/*
 * Shows the PK waiting screen for the given type and moves to the contest once a match exists. On
 * entry it joins the PK session, or asks for login first, and starts the waiting music. Each
 * recomposition derives a status from PKSession, and that status picks the radar, the nickname
 * texts and the bottom buttons. When status first becomes OK, a timed sequence shows an overlay,
 * slides the two backgrounds apart and replaces the route with the contest. The isNavigating flag
 * is set before either route replacement, so disposal then stops the music without disconnecting
 * the session.
 */
package com.jalvalor.dazi_app.features.pk

import android.content.Intent
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvalor.dazi_app.app.AppRoute
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** 等待/匹配页（匹配动画 + 拉开 + 延时切页）。   */
@Composable
fun PKWaitingScreen(type: Int) {
    val context = LocalContext.current
    val myUser = UserStore.userInfo
    // An empty avatar string falls back to the default header image, so the avatar image always
    // gets a non-empty model.
    val myAvatar = if (myUser.avatar.isEmpty()) PKAssets.defaultHeader else myUser.avatar

    // Stays false until a join attempt has ended, so a relaunch of the join effect after a
    // finished attempt returns at once instead of joining twice.
    var joinTriggered by remember { mutableStateOf(false) }
    var hasMatched by remember { mutableStateOf(false) }
    var showMatchOverlay by remember { mutableStateOf(false) }
    var pkSeparated by remember { mutableStateOf(false) }
    // Read at disposal and by the start button; true means the screen is being left for the
    // contest, so the session must stay connected.
    var isNavigating by remember { mutableStateOf(false) }

    val opponent = PKSession.opponent
    // Recomputed on every recomposition from PKSession state; the first branch wins even without a
    // room. For example, a room with one player gives WAITING, no room and no players gives INIT,
    // and two players give OK whether or not a room is set.
    val status = when {
        PKSession.contestStarted || PKSession.players.size >= 2 -> PKWaitingStatus.OK
        PKSession.room == null -> PKWaitingStatus.INIT
        else -> PKWaitingStatus.WAITING
    }

    val isAuth = UserStore.isAuthenticated()
    val userId = myUser.userId

    // Keyed on isAuth and userId, so finishing a login relaunches this effect and retries the
    // join.
    LaunchedEffect(isAuth, userId) {
        if (joinTriggered) return@LaunchedEffect
        // A userId of 0 or -1 counts as not logged in. The return skips setting joinTriggered,
        // which lets the relaunch after login still join.
        if (!isAuth || userId == 0 || userId == -1) {
            AppRouter.loginFromPK = true
            AppRouter.showLogin = true
            return@LaunchedEffect
        }
        try {
            PKSession.join(type)
        } catch (e: PKJoinException) {
            // A missing or full room shows a toast and leaves the screen, while a plain join
            // failure shows a toast and keeps the user here.
            when (e) {
                is PKJoinException.RoomNotFound -> { ToastCenter.show("房间不存在或已满"); AppRouter.pop() }
                is PKJoinException.JoinFailed -> ToastCenter.show("加入PK失败")
            }
        } catch (e: CancellationException) {
            // Rethrown so that the generic catch below does not swallow cancellation, which would
            // show a false failure toast and mark the join as done.
            throw e
        } catch (e: Exception) {
            // Any other exception gets the same message as JoinFailed.
            ToastCenter.show("加入PK失败")
        }
        // Set once the join has ended, not before it: a relaunch of this effect cancels a running
        // join, and the relaunched effect then joins again.
        joinTriggered = true
    }

    // 音效：进入备战 bgm6
    DisposableEffect(Unit) {
        // Keyed on Unit, so the music starts once per entry to the screen and not on
        // recompositions.
        PKAudioManager.play("bgm6.mp3", 0.5f, true)
        // Leaving by any way stops bgm6; leaving other than into the contest also leaves the room.
        onDispose {
            PKAudioManager.stop("bgm6.mp3")
            // The delegated state is read when disposal runs, so it sees the value set by the
            // match sequence or the start button.
            if (!isNavigating) PKSession.disconnect()
        }
    }

    // 连接失败提示
    LaunchedEffect(PKSession.status) {
        // Runs again on each change of session status, so the toast appears each time the status
        // moves to ERROR and not on other changes.
        if (PKSession.status == PKSession.Status.ERROR) ToastCenter.show("连接失败，请检查网络")
    }

    // 匹配成功 → 遮罩 + 音效 + 拉开(500ms后) + 再 1.5s 后切页
    LaunchedEffect(hasMatched || status == PKWaitingStatus.OK) {
        // hasMatched keeps the match sequence to one run, even if status leaves OK and returns;
        // it is part of the key, so status leaving OK does not cancel the running sequence.
        // Timeline: overlay and sound at 0 ms, split starts at 500 ms and ends at 1500 ms because
        // the tween lasts 1000 ms, and the route is replaced at 2000 ms.
        if (status == PKWaitingStatus.OK && !hasMatched) {
            // Set before the first delay, so later recompositions that still see OK skip this
            // branch.
            hasMatched = true
            PKAudioManager.play("enter.mp3", 0.7f)
            showMatchOverlay = true
            // 拉开动画(500ms 后 separated)
            delay(500)
            // Flipping this drives the transition below, which animates both backgrounds off
            // screen.
            pkSeparated = true
            // 切页(1500ms 后)
            delay(1500)
            // The overlay is hidden before the route change, so it does not cover the screen if
            // the route change is slow.
            showMatchOverlay = false
            // bgm6 is stopped here, in the cancel handler and in onDispose.
            PKAudioManager.stop("bgm6.mp3")
            // Must come before pkReplaceTopRoute: leaving disposes this screen, and onDispose
            // disconnects when this flag is false.
            isNavigating = true
            // 替换当前路由为 PKContest
            pkReplaceTopRoute(
                AppRoute.PKContest(
                    type,
                )
            )
        }
    }

    // The constraints scope supplies maxWidth and maxHeight, which size and offset the two
    // backgrounds.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(hexColor("#153195")),
    ) {
        // Each background is two thirds of the height, and the red one starts one third down. For
        // example, with a height of 900 dp both are 600 dp tall, blue covers 0 to 600 and red
        // covers 300 to 900, so they overlap between 300 and 600.
        val screenHeight = maxHeight
        // 拉开：两张斜切背景偏移 100% 宽，飞出屏幕两侧
        val transition = updateTransition(targetState = pkSeparated, label = "separate")
        // Both offsets come from one transition on pkSeparated. With a width of 400 dp, blue moves
        // from 0 to -400 dp and red from 0 to 400 dp, so each leaves the screen.
        val blueOffsetX by transition.animateDp(
            transitionSpec = { tween(1000, easing = FastOutSlowInEasing) },
            label = "blue",
        ) { separated -> if (separated) -maxWidth else 0.dp }
        val redOffsetX by transition.animateDp(
            transitionSpec = { tween(1000, easing = FastOutSlowInEasing) },
            label = "red",
        ) { separated -> if (separated) maxWidth else 0.dp }

        // 蓝色斜切背景（上半部 2/3，动画）
        AsyncImage(
            model = PKAssets.img("02-waiting-blue-bg.png"),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(x = blueOffsetX)
                .fillMaxWidth()
                .height(screenHeight * 2 / 3),
            contentScale = ContentScale.Crop,
        )
        // 红色斜切背景（下半部 2/3，动画）
        AsyncImage(
            model = PKAssets.img("02-waiting-red-bg.png"),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(x = redOffsetX, y = screenHeight / 3)
                .fillMaxWidth()
                .height(screenHeight * 2 / 3),
            contentScale = ContentScale.Crop,
        )

        // ---- 对手头像区域（左上） ----
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 77.dp, top = 100.dp)
                .size(86.dp),
            contentAlignment = Alignment.Center,
        ) {
            // 雷达波纹（仅等待且无对手时）
            if (status == PKWaitingStatus.WAITING && opponent == null) PKRadar()
            // Shows the default header when there is no opponent or when the opponent's avatar is
            // empty.
            AsyncImage(
                model = opponent?.avatar?.takeIf { it.isNotEmpty() } ?: PKAssets.defaultHeader,
                contentDescription = null,
                modifier = Modifier
                    .size(86.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.2f), CircleShape)
                    .border(3.dp, Color.White.copy(alpha = 0.6f), CircleShape),
                contentScale = ContentScale.Crop,
            )
            // 昵称条（对手，左侧）
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = (-77).dp, y = 130.dp)
                    .size(238.dp, 60.dp)
                    .background(
                        Brush.horizontalGradient(
                            0f to hexColor("#2543A3"),
                            0.5f to hexColor("#2443A0").copy(alpha = 0.8f),
                            1f to hexColor("#2443A0").copy(alpha = 0f),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // With an opponent, shows the name and win count; without one, shows a waiting
                // text chosen by invite mode.
                if (opponent != null) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // An empty opponent name is shown as the fallback label.
                        Text(opponent.name.ifEmpty { "对手" }, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("胜${opponent.winCount}", color = Color.White, fontSize = 14.sp)
                    }
                } else {
                    // Invite mode waits for a friend, and other modes show the matching text.
                    Text(
                        if (PKSession.inviteMode) "等待好友加入..." else "匹配中...",
                        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // ---- 我的头像区域（右下） ----
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(bottom = 140.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // The end and bottom padding lie inside the clip, so they shrink the visible circle
            // within its 86 dp size.
            AsyncImage(
                model = myAvatar,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 30.dp, bottom = 35.dp)
                    .size(86.dp)
                    .clip(CircleShape)
                    .border(3.dp, Color.White.copy(alpha = 0.4f), CircleShape),
                contentScale = ContentScale.Crop,
            )
            // 昵称条（右对齐）
            Box(
                modifier = Modifier
                    .size(238.dp, 60.dp)
                    .background(
                        Brush.horizontalGradient(
                            0f to hexColor("#C6260E").copy(alpha = 0.15f),
                            0.5f to hexColor("#C6260E").copy(alpha = 0.7f),
                            1f to hexColor("#C6260E"),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "${myUser.nickname.ifEmpty { "我" }}（我）",
                        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    )
                    // Shows 0 wins while the session has no entry for the current user.
                    Text("胜${PKSession.me?.winCount ?: 0}", color = Color.White, fontSize = 14.sp)
                }
            }
        }

        // ---- 底部操作区 ----
        if (status == PKWaitingStatus.WAITING) {
            // Shown only while WAITING. It stops the music and disconnects before popping, so the
            // session is closed when the user cancels.
            Text(
                "取消匹配",
                color = Color.White, fontSize = 16.sp,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 60.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.Black.copy(alpha = 0.3f))
                    .clickableNoRipple {
                        PKAudioManager.stop("bgm6.mp3")
                        PKSession.disconnect()
                        AppRouter.pop()
                    }
                    .padding(horizontal = 24.dp, vertical = 8.dp),
            )
        }
        // Lets the user start the contest at once instead of waiting for the timed sequence, and
        // disappears once navigation has begun.
        if (status == PKWaitingStatus.OK && !isNavigating) {
            Text(
                "开始游戏",
                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 60.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(hexColor("#4CAF50").copy(alpha = 0.8f))
                    .clickableNoRipple {
                        // status is the value captured when this lambda was built during
                        // composition, not a fresh read of PKSession.
                        if (status != PKWaitingStatus.OK) { ToastCenter.show("等待对手准备...") }
                        else { isNavigating = true; pkReplaceTopRoute(AppRoute.PKContest(type)) }
                    }
                    .padding(horizontal = 32.dp, vertical = 12.dp),
            )
        }

        // 邀请分享（邀请模式且等待中）
        if (PKSession.inviteMode && status == PKWaitingStatus.WAITING) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 20.dp, bottom = 60.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.Black.copy(alpha = 0.3f))
                    .clickableNoRipple {
                        // Without a room id, the share cannot build a join link, so it shows a
                        // toast and does nothing else.
                        val roomId = PKSession.roomId
                        if (roomId.isNullOrEmpty()) { ToastCenter.show("房间信息获取失败"); return@clickableNoRipple }
                        // The room id goes into the link's query string unchanged.
                        val text = "老铁！打字鸭王者争霸赛发车了,快来上车 https://share.example/pk-invite?type=invite&roomid=$roomId"
                        // A plain-text ACTION_SEND is wrapped in a chooser, so the user picks the
                        // app that receives the invite.
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.setType("text/plain")
                        intent.putExtra(Intent.EXTRA_TEXT, text)
                        context.startActivity(Intent.createChooser(intent, "分享给好友"))
                    }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                AsyncImage(model = PKAssets.img("01-home-wechat-icon.png"), contentDescription = null, modifier = Modifier.size(20.dp))
                Text("分享给好友", color = Color.White, fontSize = 14.sp)
            }
        }

        // 匹配成功遮罩
        if (showMatchOverlay) {
            // Drawn last in the box, so the overlay lies above every other element and blocks taps
            // on them while it is shown.
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)),
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(
                    model = PKAssets.img("03-pk-mubiao.png"),
                    contentDescription = null,
                    modifier = Modifier.size(324.dp, 67.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Draws five concentric white rings that grow and fade in a loop, one after another, behind the
 * opponent avatar while matching.
 */
@Composable
private fun PKRadar() {
    // 匹配中雷达波纹（5 圈白圈，错开启动，动画放大淡出，循环）
    val transition = rememberInfiniteTransition(label = "radar")
    repeat(5) { i ->
        val sizeDp = (90 + i * 20).dp
        // Each ring loops over 3000 ms with linear easing. Its start is delayed by i times 600 ms,
        // so the rings start at 0, 600, 1200, 1800 and 2400 ms, evenly spaced over one cycle.
        val anim by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(3000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
                initialStartOffset = StartOffset(i * 600),
            ),
            label = "radar$i",
        )
        // As anim goes from 0 to 1, the scale goes from 0.8 to 1.8, the alpha from 0.9 to 0 and
        // the border from 3 dp to 0. At anim 0.5, for example, the scale is 1.3, the alpha 0.45
        // and the border 1.5 dp. The border colour's alpha falls by 0.15 per ring, from 0.8 down
        // to 0.2.
        Box(
            modifier = Modifier
                .size(sizeDp)
                .scale(anim * 1.0f + 0.8f)
                .alpha(((1f - anim) * 0.9f).coerceIn(0f, 1f))
                .border(
                    (3.dp * (1f - anim)).coerceAtLeast(0.dp),
                    Color.White.copy(alpha = (0.8f - i * 0.15f).coerceIn(0f, 1f)),
                    CircleShape,
                ),
        )
    }
    Spacer(Modifier.width(0.dp))
}
