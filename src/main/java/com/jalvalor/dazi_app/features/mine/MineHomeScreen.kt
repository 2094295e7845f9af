/*
 * Builds the "mine" tab home page in Jetpack Compose from the current state held in UserStore and
 * AppRouter. MineHomeScreen stacks the sections top to bottom in one vertically scrolling column:
 * title bar, user header, VIP card, level card, menu list and version label. Each section reads
 * UserStore directly, so it shows whatever user info the store holds when it recomposes. Taps
 * navigate either by pushing an AppRoute onto AppRouter or by opening an external page through
 * mineOpenExternalUrl. The level card derives its level, label and progress bar from creditTotal
 * through the three private level helpers at the bottom.
 */
package com.jalvalor.dazi_app.features.mine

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvalor.dazi_app.R
import com.jalvalor.dazi_app.app.AppRoute
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.app.AppTab
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.clickableNoRipple

/**
 * Entry composable for the tab. It also starts a user-info refresh, so it must run inside a
 * composition where AppRouter and UserStore are ready.
 */
@Composable
fun MineHomeScreen() {
    // Refresh the user info whenever the mine tab is shown at its root page.
    LaunchedEffect(AppRouter.selectedTab, AppRouter.mineStack.size) {
        // The effect restarts whenever the selected tab or the mine stack size changes, for
        // example when a subpage is popped. It only refreshes while this tab is selected, nothing
        // is stacked above the root page, and a user is signed in. Guests therefore trigger no
        // network call.
        if (AppRouter.selectedTab == AppTab.MINE && AppRouter.mineStack.isEmpty() && UserStore.isAuthenticated()) {
            try {
                // Any exception from the refresh is caught and discarded, so a failed refresh does
                // not propagate out of the effect.
                UserStore.refreshUserInfo()
            } catch (e: Exception) {
            }
        }
    }

    // The scroll state is remembered here, so the scroll position survives recomposition of this
    // screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DZ.bg)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Navbar()
        UserInfoRow()
        VipCard()
        LevelCard()
        MenuList()
        VersionText()
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun Navbar() {
    Row(
        modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "我的",
            color = DZ.text01,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * User header. Tapping anywhere on it opens the settings route. The VIP badge inside has its own
 * click handler that opens the VIP route.
 */
@Composable
private fun UserInfoRow() {
    val userInfo = UserStore.userInfo
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp)
            .clickableNoRipple { AppRouter.push(AppRoute.MineSetting) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is loaded asynchronously from userInfo.avatar and cropped into a 64dp circle.
        AsyncImage(
            model = userInfo.avatar,
            contentDescription = null,
            modifier = Modifier.size(64.dp).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
        Column(
            modifier = Modifier.padding(start = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = UserStore.slicedNickname,
                    color = DZ.text01,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The badge only appears when vipEntry is set. Which of the two remote icons it
                // shows then depends on isVip().
                if (userInfo.vipEntry) {
                    val vipIcon = if (UserStore.isVip()) {
                        "https://app.example/mobile-app/assets/svgs/v-vip.svg"
                    } else {
                        "https://app.example/mobile-app/assets/svgs/v-not-vip.svg"
                    }
                    AsyncImage(
                        model = vipIcon,
                        contentDescription = null,
                        modifier = Modifier.size(width = 54.dp, height = 20.dp).clickableNoRipple { AppRouter.push(AppRoute.Vip) },
                    )
                }
            }
            Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(R.drawable.cdn_c_credit),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
                // Credits are shown as the raw creditTotal followed by a fixed suffix. LevelCard
                // uses the same value.
                Text(
                    text = "${userInfo.creditTotal}积分",
                    color = DZ.text03,
                    fontSize = 16.sp,
                )
            }
        }
    }
}

/**
 * VIP promotion card. The gradient background and the top-end flower image are always drawn, and
 * tapping the whole card opens the VIP route.
 */
@Composable
private fun VipCard() {
    val userInfo = UserStore.userInfo
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 32.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.horizontalGradient(listOf(hexColor("#FFEDD7"), hexColor("#FFE6DF"))))
            .clickableNoRipple { AppRouter.push(AppRoute.Vip) },
        contentAlignment = Alignment.TopStart,
    ) {
        AsyncImage(
            model = "https://app.example/mobile-app/assets/mp/img/m-vip-flower1.png",
            contentDescription = null,
            modifier = Modifier.align(Alignment.TopEnd).size(96.dp),
        )
        // Branch order matters: a VIP member sees the member content even if vipEntry is false. A
        // non-VIP sees the offer only when vipEntry is true. Otherwise an empty 96dp box keeps the
        // card at a fixed height behind the decoration.
        when {
            UserStore.isVip() -> VipCardVipContent()
            userInfo.vipEntry -> VipCardNotVipContent()
            else -> Box(Modifier.fillMaxWidth().height(96.dp))
        }
    }
}

/**
 * Offer layout for non-members. It has a headline, a white discount row ending in a button, and a
 * row of four feature icons.
 */
@Composable
private fun VipCardNotVipContent() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "开通VIP享受全部学习内容",
            color = hexColor("#855725"),
            fontSize = 14.sp,
        )
        Row(
            modifier = Modifier
                .padding(top = 14.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AsyncImage(
                model = "https://app.example/mobile-app/assets/mp/img/m-vip-gift.png",
                contentDescription = null,
                modifier = Modifier.size(width = 62.dp, height = 53.dp),
            )
            Text(
                text = "享5折优惠",
                modifier = Modifier.padding(end = 26.dp),
                color = hexColor("#B27330"),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // The weighted spacer takes the leftover width, which pushes the button to the end of
            // the row.
            Spacer(Modifier.weight(1f))
            // The label is picked from isVip() at composition time. VipCard only routes here when
            // isVip() is false.
            VipButton(if (UserStore.isVip()) "查看详情" else "半价开通")
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each feature gets weight 1f, so the four columns split the row width equally.
            VipFeature(R.drawable.cdn_m_vip_course, "所有课程", Modifier.weight(1f))
            VipFeature(R.drawable.cdn_m_vip_kefu, "专属客服", Modifier.weight(1f))
            VipFeature(R.drawable.cdn_m_vip_featu, "功能更新", Modifier.weight(1f))
            VipFeature(R.drawable.cdn_m_vip_ad, "无广告", Modifier.weight(1f))
        }
    }
}

/**
 * Member layout. The status text sits on the left and a details button on the right.
 */
@Composable
private fun VipCardVipContent() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "已拥有所有会员权益",
                color = hexColor("#855725"),
                fontSize = 14.sp,
            )
            // isVip3() is checked first, so that tier shows a fixed permanent label and never a
            // day count. Every other member sees getRemainDays() in the text.
            Text(
                text = if (UserStore.isVip3()) "永久会员" else "会员剩余${UserStore.getRemainDays()}天",
                color = hexColor("#B27330"),
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.weight(1f))
        VipButton("查看详情")
    }
}

/**
 * One icon above a caption, centred horizontally. The caller passes the modifier that sets its
 * width share.
 */
@Composable
private fun VipFeature(iconRes: Int, title: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(32.dp))
        Text(text = title, color = hexColor("#855725"), fontSize = 12.sp)
    }
}

/**
 * The button has a fixed 90x32dp pill shape with a gradient fill. It has no click handler of its
 * own, so a tap falls to the enclosing VipCard, which opens the VIP route.
 */
@Composable
private fun VipButton(text: String) {
    Box(
        modifier = Modifier
            .size(width = 90.dp, height = 32.dp)
            .clip(CircleShape)
            .background(Brush.horizontalGradient(listOf(hexColor("#F9E4C5"), hexColor("#ECBD79")))),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = hexColor("#593F2E"), fontSize = 14.sp)
    }
}

/**
 * Level card. It shows the current level title, the points against the next threshold, a progress
 * bar, and the title of the next level.
 */
@Composable
private fun LevelCard() {
    val points = UserStore.userInfo.creditTotal
    val currentLevel = levelOf(points)
    // The target shown is the next level's threshold minus one. At level 2, for example,
    // nextLevelCredit gives 301, so the text reads points/300. At level 6 the helper returns 0,
    // which makes nextPoint -1.
    val nextPoint = nextLevelCredit(currentLevel) - 1
    // Progress is total points divided by nextPoint, clamped to 0..1. It is not measured from the
    // start of the current level. For example, 250 points gives 250/300 ≈ 0.83. When nextPoint is
    // not positive, as at the top level, progress is 0.
    val progress = if (nextPoint > 0) (points.toFloat() / nextPoint.toFloat()).coerceIn(0f, 1f) else 0f
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(hexColor("#FFFBDF")),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AsyncImage(
                model = "https://app.example/mobile-app/assets/mp/img/my-medal.png",
                contentDescription = null,
                modifier = Modifier.size(width = 68.dp, height = 52.dp),
            )
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(13.dp))
                    .background(Brush.verticalGradient(listOf(hexColor("#FFDDA4"), hexColor("#FFA561"))))
                    .padding(horizontal = 10.dp, vertical = 3.dp),
            ) {
                Text(text = levelTitle(currentLevel), color = Color.White, fontSize = 14.sp)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 4.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // At the top level there is no next target, so only the points show.
            Text(text = if (nextPoint > 0) "$points/$nextPoint" else "$points", color = DZ.text04, fontSize = 12.sp)
            // The grey track fills all width left over by the two labels, because of the weight
            // modifier.
            Box(
                modifier = Modifier.weight(1f).height(6.dp).clip(CircleShape).background(DZ.gray200),
            ) {
                // The filled bar is only composed for positive progress, so a user with 0 points
                // sees just the empty track.
                if (progress > 0f) {
                    Box(Modifier.fillMaxWidth(progress).height(6.dp).clip(CircleShape).background(DZ.primary))
                }
            }
            // The right label always names currentLevel + 1. At level 6 that asks for level 7, and
            // levelTitle returns an empty string for it.
            Text(text = levelTitle(currentLevel + 1), color = DZ.text04, fontSize = 12.sp)
        }
    }
}

/**
 * Menu of navigation and document entries, drawn as rows inside one rounded white card.
 */
@Composable
private fun MenuList() {
    // The list is built once and remembered across recompositions. Its click lambdas only call
    // AppRouter or mineOpenExternalUrl, so none of them goes stale.
    val items = remember {
        listOf(
            MenuItem("练习记录", R.drawable.cdn_my_record, onClick = { AppRouter.push(AppRoute.MineRecord) }),
            MenuItem("电脑端", R.drawable.cdn_my_pc, onClick = { AppRouter.push(AppRoute.MinePC) }),
            MenuItem("关于我们", R.drawable.cdn_my_about, onClick = { AppRouter.push(AppRoute.MineAbout) }),
            MenuItem("联系我们", R.drawable.cdn_my_contact, onClick = { AppRouter.push(AppRoute.MineContact) }),
            MenuItem("账号设置", R.drawable.cdn_my_setting, onClick = { AppRouter.push(AppRoute.MineSetting) }),
            MenuItem("服务协议", iconUrl = "https://app.example/mobile-app/assets/mp/svgs/v-service.svg", onClick = { mineOpenExternalUrl("https://app.example/service") }),
            MenuItem("隐私政策", iconUrl = "https://app.example/mobile-app/assets/mp/svgs/v-privacy.svg", onClick = { mineOpenExternalUrl("https://app.example/privacy") }),
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each row is wrapped in a Box with the press-highlight click modifier, so the highlight
        // covers the full row width.
        items.forEachIndexed { idx, item ->
            Box(
                modifier = Modifier.fillMaxWidth().minePressClickable(
                    DZ.gray100,
                    item.onClick
                )
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Items with a local drawable use painterResource. Items without one load
                    // iconUrl asynchronously. Each MenuItem is expected to provide one of the two.
                    if (item.iconRes != null) {
                        Image(painter = painterResource(item.iconRes), contentDescription = null, modifier = Modifier.size(24.dp))
                    } else {
                        AsyncImage(model = item.iconUrl, contentDescription = null, modifier = Modifier.size(24.dp))
                    }
                    Text(text = item.title, modifier = Modifier.padding(start = 12.dp), color = DZ.text01, fontSize = 16.sp)
                    Spacer(Modifier.weight(1f))
                    Image(painter = painterResource(R.drawable.cdn_my_next), contentDescription = null, modifier = Modifier.size(16.dp))
                }
                // The divider is overlaid at the bottom of every row except the last, so no line
                // sits against the card's rounded bottom edge.
                if (idx != items.lastIndex) {
                    Box(Modifier.align(Alignment.BottomCenter)) {
                        MineRowDivider()
                    }
                }
            }
        }
    }
}

/**
 * Centred version label at the bottom of the page.
 */
@Composable
private fun VersionText() {
    val context = LocalContext.current
    // The version is looked up once per composition, through remember, rather than on each
    // recomposition.
    val versionName = remember {
        runCatching {
            // Two cases fall back to a fixed version string. The elvis operator covers a null
            // versionName, and runCatching covers any exception thrown by getPackageInfo.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.7.5"
        }.getOrDefault("1.7.5")
    }
    Text(
        text = "版本 $versionName",
        modifier = Modifier.fillMaxWidth(),
        color = DZ.gray400,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Maps a credit total to a level from 1 to 6 by checking thresholds from the highest down. For
 * example, 100 gives 1, 101 gives 2, 1000 gives 4 and 1501 or more gives 6. Negative totals fall
 * to level 1.
 */
private fun levelOf(point: Int): Int =
    when {
        point >= 1501 -> 6
        point >= 1001 -> 5
        point >= 601 -> 4
        point >= 301 -> 3
        point >= 101 -> 2
        else -> 1
    }

/**
 * Display name for levels 1 to 6. Any other level, such as 7 asked for by LevelCard at the top,
 * returns an empty string.
 */
private fun levelTitle(level: Int): String =
    when (level) {
        1 -> "青铜等级"
        2 -> "白银等级"
        3 -> "黄金等级"
        4 -> "铂金等级"
        5 -> "钻石等级"
        6 -> "王者等级"
        else -> ""
    }

/**
 * Returns the credit total at which the given level ends. Each value equals the levelOf threshold
 * of the following level. Level 6, or any unknown level, returns 0, which LevelCard reads as "no
 * next target".
 */
private fun nextLevelCredit(level: Int): Int =
    when (level) {
        1 -> 101
        2 -> 301
        3 -> 601
        4 -> 1001
        5 -> 1501
        else -> 0
    }
