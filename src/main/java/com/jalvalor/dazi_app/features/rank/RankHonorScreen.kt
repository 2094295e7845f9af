/*
 * Shows a ranking screen in one of two modes chosen by type: "pk" loads a contest ranking, and any
 * other value loads the honor ranking with voting on each row. RankHonorScreen fetches the list
 * once into a state list, derives the viewer's level, and scrolls a level pager to that level. The
 * pager and the text line below it compare the level being browsed against the viewer's own level.
 * HonorRow draws each entry and, on the honor tab, passes taps to vote, which allows one vote per
 * day by storing a date before calling the service.
 */
package com.jalvalor.dazi_app.features.rank

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvalor.dazi_app.app.AppRoute
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.service.RankService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.BackArrow
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun RankHonorScreen(type: String = "honor") {
    // Any type other than "pk", including an unknown value, falls through to the honor mode.
    val isPkTab = type == "pk"
    val scope = rememberCoroutineScope()
    var isLoading by remember { mutableStateOf(true) }
    val list = remember { mutableStateListOf<RankRowItem>() }
    // 0 means unknown here. It stays 0 on the pk path and when the honor response has no myData,
    // so vote's self-check then compares row ids against 0.
    var myUserId by remember { mutableIntStateOf(0) }
    var myRank by remember { mutableIntStateOf(0) }
    var myLevel by remember { mutableIntStateOf(1) }
    // There is one page per medal label, and page index i shows level i + 1, so levels are treated
    // as 1-based.
    val pagerState = rememberPagerState(pageCount = { RankMedal.labels.size })
    val currentLevel = pagerState.currentPage + 1

    // Runs once when the screen enters composition. A failed fetch leaves the list empty and the
    // levels at their defaults, but loading still ends, so an empty list replaces the skeleton
    // rows.
    LaunchedEffect(Unit) {
        isLoading = true
        if (isPkTab) {
            runCatching { RankService.contestRankList(2) }.getOrNull()?.let {
                list.clear()
                // PK rows reuse RankRowItem: score holds totalScore and likes holds totalWins. The
                // second argument is fixed at 0, and HonorRow numbers rows by their list position.
                it.topRanks.forEach { item -> list += RankRowItem(item.userId, 0, item.nickname, item.avatar, item.totalScore, likes = item.totalWins) }
                // Here the level comes from userRank, while the honor path uses credit. myRank is
                // never set on this path, so it stays 0.
                myLevel = RankMedal.level(it.userRank)
                // Jumps to the viewer's level without animation; for example, level 3 selects page
                // 2. This relies on RankMedal.level returning a value from 1 to the label count.
                pagerState.requestScrollToPage(myLevel - 1)
            }
        } else {
            runCatching { RankService.rankList() }.getOrNull()?.let {
                list.clear()
                it.rankList.forEach { item -> list += RankRowItem(item.userId, 0, item.nickname, item.avatar, item.credit, likes = item.upVote) }
                myUserId = it.myData?.userId ?: 0
                myRank = it.myRank
                myLevel = RankMedal.level(it.myData?.credit ?: 0)
                pagerState.requestScrollToPage(myLevel - 1)
            }
        }
        isLoading = false
    }
    // The whole screen scrolls as one column. The list rows are plain children rather than lazy
    // items, so every row is composed at once.
    Column(Modifier.fillMaxSize().background(hexColor("#FFEFA3")).verticalScroll(rememberScrollState()).statusBarsPadding().padding(top = 8.dp)) {
        Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(32.dp).clickableNoRipple(AppRouter::pop), contentAlignment = Alignment.CenterStart) { BackArrow(hexColor("#333333"), 12f) }
        }
        // The pager is shown only after loading, so its first visible page is already the viewer's
        // level. The 120dp side padding lets the neighbouring levels show at each edge.
        if (!isPkTab && !isLoading) HorizontalPager(pagerState, Modifier.fillMaxWidth().padding(top = 24.dp).height(128.dp), contentPadding = PaddingValues(horizontal = 120.dp)) { page ->
            val level = page + 1
            // Tapping a side page animates it to the centre, which changes currentLevel and the
            // text below.
            Box(Modifier.fillMaxSize().clickableNoRipple { scope.launch { pagerState.animateScrollToPage(page) } }, contentAlignment = Alignment.Center) {
                Text(level.toString(), color = DZ.text01, fontSize = if (level == currentLevel) 56.sp else 40.sp, fontWeight = FontWeight.Bold)
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.width(80.dp))
            // With myLevel 3, browsing to level 5 shows the not-reached text, while levels 1 to 3
            // show the myRank percentage. The two 80dp side slots keep this text centred.
            Text(if (currentLevel > myLevel) "未达成" else "已超越${myRank}%的用户", Modifier.weight(1f), DZ.text03, 14.sp, textAlign = TextAlign.Center)
            Text("等级规则", Modifier.width(80.dp).clickableNoRipple { tapRule(isPkTab) }, DZ.text04, 14.sp, textAlign = TextAlign.End)
        }
        Column(Modifier.fillMaxWidth().padding(top = 24.dp).background(Color.White, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).heightIn(min = 400.dp).padding(top = 32.dp)) {
            // Eight skeleton rows stand in while loading. After that, each row's vote callback
            // receives its own index, and the vote control is shown only on the honor tab.
            if (isLoading) repeat(8) { HonorSkeletonRow() } else list.forEachIndexed { index, item -> HonorRow(item, index, !isPkTab) { vote(list, scope, myUserId, index) } }
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

/**
 * Each guard returns early. A tap on the viewer's own row and a second vote on the same day show a
 * toast, while an index that is no longer in the list is ignored silently.
 */
private fun vote(list: SnapshotStateList<RankRowItem>, scope: CoroutineScope, myUserId: Int, index: Int) {
    val item = list.getOrNull(index) ?: return
    if (item.id == myUserId) return ToastCenter.show("不能给自己投票哦")
    // The stored date is compared as a string with rankDateString, so only one vote is allowed per
    // day string across all rows.
    val today = rankDateString()
    if (UserStore.prefs.getString("lastVoteDate", null) == today) return ToastCenter.show("今天已经投过票了哦")
    // The row is replaced with a copy so the state list recomposes it, and a null count counts as
    // 0. The vote date is stored before the call, so a second tap while it runs is refused, and
    // removed if the call fails, so it can be retried the same day.
    UserStore.prefs.edit().putString("lastVoteDate", today).apply()
    scope.launch { runCatching { RankService.upVote(item.id) }.onFailure { UserStore.prefs.edit().remove("lastVoteDate").apply() }.getOrNull()?.let { list[index] = item.copy(likes = (item.likes ?: 0) + 1) } }
}

private fun tapRule(isPkTab: Boolean) {
    // Only the honor tab has a rule route; the pk tab just shows a toast.
    if (isPkTab) ToastCenter.show("PK规则页面开发中") else AppRouter.push(AppRoute.RankRule)
}

@Composable
private fun HonorRow(item: RankRowItem, index: Int, showVote: Boolean, vote: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.padding(start = 16.dp).weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (index < 3) AsyncImage("https://assets.example/mobile-app/assets/mp/img/badge-${index + 1}.png", null, Modifier.size(22.dp, 26.dp)) else Text((index + 1).toString(), Modifier.width(20.dp), DZ.text01, 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            AsyncImage(rankAvatarUrl(item.avatar), null, Modifier.size(40.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            Text(rankTruncatedNickname(item.nickname), color = DZ.text01, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        Row(Modifier.padding(end = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null score is shown as 0.
                Text((item.score ?: 0).toString(), color = DZ.text01, fontSize = 16.sp)
                AsyncImage("https://assets.example/mobile-app/assets/mp/img/coin-icon.png", null, Modifier.size(20.dp))
            }
            if (showVote) Column(Modifier.width(40.dp).clickableNoRipple(vote), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The icon turns active once the row has any likes, not only after the viewer
                // voted for it. Null likes count as 0.
                AsyncImage(if ((item.likes ?: 0) > 0) "https://assets.example/mobile-app/assets/svgs/vote-active.svg" else "https://assets.example/mobile-app/assets/svgs/vote-grey.svg", null, Modifier.size(18.dp))
                Text((item.likes ?: 0).toString(), color = DZ.text04, fontSize = 14.sp)
            }
        }
    }
}

@Composable
private fun HonorSkeletonRow() {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        RankSkeletonBlock(Modifier.size(24.dp)); Spacer(Modifier.width(16.dp))
        RankSkeletonBlock(Modifier.size(40.dp), 20.dp); Spacer(Modifier.width(16.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) { RankSkeletonBlock(Modifier.size(128.dp, 20.dp)) }
        RankSkeletonBlock(Modifier.size(64.dp, 24.dp))
    }
}
