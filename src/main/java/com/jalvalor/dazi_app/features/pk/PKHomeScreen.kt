/*
 * Draws the PK home page as one composable with a coloured background, a header image, a back
 * button, the user's avatar and nickname, and a rounded panel holding a scrollable list of cards.
 * It reads UserStore.userInfo during composition and builds each card from the local `cards` list.
 * All navigation goes through AppRouter. The back button and the rank entry pop the route and then
 * switch the selected tab. Starting a card writes its integer type into PKSession.contestType
 * before pushing AppRoute.PKDetail.
 */
package com.jalvalor.dazi_app.features.pk

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvalor.dazi_app.R
import com.jalvalor.dazi_app.app.AppRoute
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.app.AppTab
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.clickableNoRipple

@Composable
fun PKHomeScreen() {
    val user = UserStore.userInfo
    // An empty avatar string falls back to PKAssets.defaultHeader, and the same value is reused as
    // the user's picture in every card below.
    val myHead = user.avatar.ifEmpty { PKAssets.defaultHeader }
    // The scale is applied only to the nickname (18 * fontScale sp, so a scale of 1.2 gives
    // 21.6sp); all other text here uses fixed sp sizes.
    val fontScale = pkAdaptiveFontScale()
    // `to` is left-associative, so each entry is Pair(Pair(key, subtitle), type). The loop below
    // drops the first string and keeps only the subtitle and the integer, which becomes
    // PKSession.contestType (1 or 2).
    val cards = listOf(
        "pinyin-pk" to "单个词语比速度" to 1,
        "hanzi-pk" to "单个成语比速度" to 2,
    )
    // Several of these sizes are shared. For example, interItem is both the spacing between cards
    // and several paddings, and battlePicHeight also sets the rank arrow's height, so changing one
    // moves more than one element.
    val pad = 8.dp
    val iconSize = 24.dp
    val avatarDiameter = 64.dp
    val avatarInner = 48.dp
    val interItem = 16.dp
    val navHeight = 60.dp
    val battlePicWidth = 110.dp
    val battlePicHeight = 25.dp
    val rankIconSize = 40.dp
    val rankHitWidth = 104.dp
    val rankHitHeight = 40.dp
    // Box draws children in declaration order, so the 268dp background image sits beneath the
    // Column, and the solid colour shows below that image.
    Box(Modifier.fillMaxSize().background(hexColor("#153195")), contentAlignment = Alignment.TopStart) {
        AsyncImage(
            PKAssets.img("01-home-bg.png"),
            null,
            Modifier.fillMaxWidth().height(268.dp),
            contentScale = ContentScale.Crop,
        )
        // statusBarsPadding keeps the header out from under the system status bar, while the
        // background image above still extends behind it.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = pad, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(Modifier.fillMaxWidth().padding(pad), contentAlignment = Alignment.TopStart) {
                // Back: leave the PK stack and return to the typing tab
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .clip(CircleShape)
                        .clickableNoRipple {
                            // Pops the PK route first and then selects the TYPING tab, so the
                            // screen that becomes visible shows that tab.
                            AppRouter.pop()
                            AppRouter.selectedTab = AppTab.TYPING
                        }
                        .padding(6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    AsyncImage(PKAssets.img("01-home-back.png"), null, Modifier.size(iconSize))
                }
                AsyncImage(
                    PKAssets.img("01-home-title.png"),
                    null,
                    Modifier.align(Alignment.Center).size(125.dp, 36.dp),
                )
            }
            // The bottom padding of iconSize leaves space under the avatar row, where the offset
            // strip image below can show.
            Box(
                Modifier.fillMaxWidth().padding(top = pad, bottom = iconSize),
                contentAlignment = Alignment.TopStart,
            ) {
                // Declared before the Row, this strip is drawn behind the avatar and name. Its
                // offset moves it 16dp left and 20dp up from the box's bottom-left corner.
                AsyncImage(
                    PKAssets.img("02-user-bg.png"),
                    null,
                    Modifier
                        .align(Alignment.BottomStart)
                        .offset(x = (-16).dp, y = (-20).dp)
                        .fillMaxWidth()
                        .height(56.dp),
                    contentScale = ContentScale.Fit,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar is three stacked layers: a 64dp halo, a 48dp white disc, and the
                    // 48dp circular user image. The white disc shows through while the image loads
                    // or where it is transparent.
                    Box(
                        Modifier.size(avatarDiameter).padding(end = 0.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        AsyncImage(
                            PKAssets.img("01-home-avatar-halo.png"),
                            null,
                            Modifier.size(avatarDiameter),
                            contentScale = ContentScale.Crop,
                        )
                        Box(Modifier.size(avatarInner).clip(CircleShape).background(Color.White))
                        AsyncImage(
                            myHead,
                            null,
                            Modifier.size(avatarInner).clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    Spacer(Modifier.width(interItem))
                    // weight(1f, fill = false) lets a long name shrink and ellipsize on one line
                    // without taking spare space. The Spacer's weight(1f) then pushes the duel
                    // image to the far end.
                    Text(
                        user.nickname.ifEmpty { "鸭宝0014" },
                        Modifier.weight(1f, fill = false),
                        color = Color.White,
                        fontSize = (18 * fontScale).sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Spacer(Modifier.weight(1f))
                    AsyncImage(PKAssets.img("01-home-duel.png"), null, Modifier.size(136.dp))
                }
            }
            // fillMaxSize takes the height left below the header. clip comes before background so
            // the colour is cut to the 32dp rounded corners.
            Column(
                Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(32.dp))
                    .background(hexColor("#67C6FC")),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title background and the title Row share this 60dp box, so the row is
                // centred vertically over the image.
                Box(Modifier.fillMaxWidth().height(navHeight), contentAlignment = Alignment.Center) {
                    AsyncImage(
                        PKAssets.img("01-home-title-bg.png"),
                        null,
                        Modifier.fillMaxWidth().height(navHeight),
                        contentScale = ContentScale.Crop,
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AsyncImage(
                            PKAssets.img("02-daziitiaozhan.png"),
                            null,
                            Modifier.padding(start = interItem).size(battlePicWidth, battlePicHeight),
                        )
                        Spacer(Modifier.weight(1f))
                        // Same pop-then-select pattern as the back button, but it ends on the RANK
                        // tab instead of opening a separate rank screen.
                        val navigateToRank = {
                            AppRouter.pop()
                            AppRouter.selectedTab = AppTab.RANK
                        }
                        // The whole row, including icon, label and arrow, is one click target of
                        // fixed size 104x40dp.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .padding(end = interItem)
                                .size(rankHitWidth, rankHitHeight)
                                .clickableNoRipple { navigateToRank() },
                        ) {
                            // Unlike the other images, which PKAssets.img loads through Coil, this
                            // icon comes from a bundled drawable.
                            Image(
                                painter = painterResource(R.drawable.cdn_m_pk_rank),
                                contentDescription = null,
                                modifier = Modifier.size(rankIconSize),
                            )
                            Text("PK榜 ", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            AsyncImage(
                                PKAssets.img("01-home-rank-arrow.png"),
                                null,
                                Modifier.size(20.dp, battlePicHeight),
                            )
                        }
                    }
                }
                // verticalScroll is placed before padding, so the vertical padding sits inside the
                // scrolled content and scrolls with the cards.
                Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = interItem),
                    verticalArrangement = Arrangement.spacedBy(interItem),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The outer pair is destructured into the nested pair and the type, and the
                    // nested pair then yields the subtitle.
                    cards.forEach { (pair, type) ->
                        val (_, title) = pair
                        // Each card gets its subtitle, the user's avatar, PKAssets.defaultHeader,
                        // a fixed "胜1场" label and SINGLE mode. onStart stores the card's type in
                        // PKSession before pushing PKDetail, so the value is already set when the
                        // route changes.
                        PKCard(
                            title,
                            myHead,
                            PKAssets.defaultHeader,
                            "胜1场",
                            PKCardMode.SINGLE,
                            modifier = Modifier.padding(horizontal = interItem, vertical = 0.dp),
                            onStart = {
                                PKSession.contestType = type
                                AppRouter.push(AppRoute.PKDetail)
                            },
                        )
                    }
                }
            }
        }
    }
}
