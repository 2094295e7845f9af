/*
 * Shows the PK entry page for the current PKSession.contestType. It draws two overlapping
 * backgrounds sized from the screen's constraints, and a centred PKCard with the player's avatar
 * against a default opponent avatar. A back button sits on top. Join and invite first write
 * PKSession.inviteMode and clear PKSession.pendingRoomId, and only then push the waiting route, so
 * the waiting screen starts with these fresh values; create only shows a toast. The user's avatar
 * is read from UserStore during composition, so a changed avatar shows on the next recomposition.
 */
package com.jalvalor.dazi_app.features.pk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.jalvalor.dazi_app.app.AppRoute
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.core.ui.clickableNoRipple

@Composable
fun PKDetailScreen() {
    val userInfo = UserStore.userInfo
    val avatar = userInfo.avatar
    // An empty avatar string falls back to the default header image; any non-empty value is used
    // as is.
    val header = if (avatar.isEmpty()) PKAssets.defaultHeader else avatar
    // Any contestType other than 1 gets the idiom title.
    val title = if (PKSession.contestType == 1) "单个词语比速度" else "单个成语比速度"
    // BoxWithConstraints supplies maxWidth and maxHeight, which size both background images and
    // the card's side padding below.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(hexColor("#153195"))
    ) {
        // Blue and red backgrounds each span two thirds of the height; the red one starts a third down.
        AsyncImage(
            model = PKAssets.img("02-waiting-blue-bg.png"),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .height(maxHeight * 2 / 3),
        )
        // This image is drawn after the blue one, so it lies on top where they overlap. At a 900dp
        // height, blue covers 0 to 600dp and red covers 300 to 900dp, so red shows over the middle
        // third.
        AsyncImage(
            model = PKAssets.img("02-waiting-red-bg.png"),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(y = maxHeight / 3)
                .fillMaxWidth()
                .height(maxHeight * 2 / 3),
        )
        // The card gets 5% of the available width as padding on each side and is capped at 350dp.
        // For example, at 400dp wide that is 20dp per side.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = maxWidth * 0.05f),
            contentAlignment = Alignment.Center,
        ) {
            // Join and invite both clear pendingRoomId and push the waiting route for the current
            // contestType. They differ only in inviteMode.
            PKCard(
                title = title,
                avatar = header,
                rightAvatar = PKAssets.defaultHeader,
                winRate = "胜1场",
                mode = PKCardMode.DOUBLE,
                modifier = Modifier.widthIn(max = 350.dp),
                onCreate = { ToastCenter.show("开始PK功能开发中") },
                onJoin = {
                    PKSession.inviteMode = false
                    PKSession.pendingRoomId = null
                    AppRouter.push(AppRoute.PKWaiting(PKSession.contestType))
                },
                onInvite = {
                    PKSession.inviteMode = true
                    PKSession.pendingRoomId = null
                    AppRouter.push(AppRoute.PKWaiting(PKSession.contestType))
                },
            )
        }
        // This is drawn last, so it sits above the backgrounds and the card. statusBarsPadding
        // keeps it below the status bar. The inner 6dp padding lies inside the clickable, so a
        // 24dp icon gets a 36dp circular tap area.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 16.dp, top = 10.dp)
                .clip(CircleShape)
                .clickableNoRipple { AppRouter.pop() }
                .padding(6.dp)
        ) {
            AsyncImage(
                model = PKAssets.img("01-home-back.png"),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
        }
    }
}
