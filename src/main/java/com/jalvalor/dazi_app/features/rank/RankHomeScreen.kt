package com.jalvalor.dazi_app.features.rank

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvalor.dazi_app.app.AppRoute
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.app.AppTab
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import java.util.Calendar

/** 荣誉榜首页：打卡统计与本周打卡条、今日贡献榜、积分榜、PK 竞赛榜。 */
@Composable
fun RankHomeScreen() {
    val consecutiveDays = remember { mutableIntStateOf(0) }
    val monthCheckinDays = remember { mutableIntStateOf(0) }
    val creditTotal = remember { mutableIntStateOf(0) }
    val month = remember { mutableIntStateOf(Calendar.getInstance().get(Calendar.MONTH) + 1) }
    val weekDays = remember { mutableStateOf(makeWeekDays(checkinDates = emptyList())) }
    val todayList = remember { mutableStateOf(emptyList<RankRowItem>()) }
    val scoreList = remember { mutableStateOf(emptyList<RankRowItem>()) }
    val pkList = remember { mutableStateOf(emptyList<RankRowItem>()) }
    var loaded by remember { mutableStateOf(false) }

    // Reloads each time the tab root comes to the front with nothing stacked over it, so a
    // practice, a contest or a login made elsewhere shows up here.
    val visible = AppRouter.selectedTab == AppTab.RANK && AppRouter.rankStack.isEmpty() &&
        AppRouter.practiceSession == null && !AppRouter.showLogin
    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        loadRankHomeData(consecutiveDays, monthCheckinDays, creditTotal, month, weekDays, todayList, scoreList, pkList)
        loaded = true
    }

    Column(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(hexColor("#FFF6BE"), hexColor("#F7F7F7"))))
            .statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("荣誉榜", Modifier.weight(1f), DZ.text01, 20.sp, fontWeight = FontWeight.Bold)
            // 我的积分与等级 → 荣誉等级页
            val level = RankMedal.level(creditTotal.intValue)
            Row(Modifier.clickableNoRipple { AppRouter.push(AppRoute.RankHonor) }, verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(RANK_COIN_ICON, null, Modifier.size(18.dp))
                Text(" ${creditTotal.intValue} · ${RankMedal.labels[level - 1]}", color = DZ.text02, fontSize = 14.sp)
                RankArrowRight()
            }
        }
        RankCard("${month.intValue}月打卡", "打卡记录", { AppRouter.push(AppRoute.RankCalendar) }) {
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                listOf(consecutiveDays.intValue to "连续打卡", monthCheckinDays.intValue to "本月打卡").forEach { (days, label) ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("$days 天", color = hexColor("#333333"), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text(label, color = hexColor("#999999"), fontSize = 14.sp)
                    }
                }
            }
            // 本周打卡条：今天之前的日子按「过去」画，与打卡记录页一致
            val todayIndex = weekDays.value.indexOfFirst { it.isToday }
            Row(Modifier.fillMaxWidth()) {
                weekDays.value.forEachIndexed { i, d ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(d.label, color = hexColor("#666666"), fontSize = 12.sp)
                        CalendarDayCell(day = d.day, checked = d.checked, today = d.isToday, past = i < todayIndex)
                    }
                }
            }
        }
        RankSection("今日贡献榜", "today", todayList.value, loaded)
        RankSection("积分榜", "score", scoreList.value, loaded)
        RankSection("PK 竞赛榜", "pk", pkList.value, loaded)
    }
}

/** White card with a title and a "link ›" in its header; the caller fills the body. */
@Composable
private fun RankCard(title: String, link: String, onLink: () -> Unit, body: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), hexColor("#333333"), 16.sp, fontWeight = FontWeight.Bold)
            Row(Modifier.clickableNoRipple(onLink), verticalAlignment = Alignment.CenterVertically) {
                Text(link, color = DZ.text04, fontSize = 14.sp)
                RankArrowRight()
            }
        }
        body()
    }
}

/** 首页榜单：前 5 名，「查看全部」进入 RankDetail(type)。 */
@Composable
private fun RankSection(title: String, type: String, list: List<RankRowItem>, loaded: Boolean) {
    RankCard(title, "查看全部", { AppRouter.push(AppRoute.RankDetail(type)) }) {
        when {
            !loaded -> repeat(3) { RankSkeletonBlock(Modifier.padding(top = 12.dp).fillMaxWidth().height(40.dp)) }
            list.isEmpty() -> Text("暂无数据", Modifier.fillMaxWidth().padding(vertical = 24.dp), DZ.text04, 14.sp, textAlign = TextAlign.Center)
            else -> list.take(5).forEach { RankListRow(it, pk = type == "pk") }
        }
    }
}

/** 榜单行：名次（前三名徽章）、头像、昵称；PK 榜显示胜场与总分，其余显示积分（积分榜另显示获赞数）。自己的行高亮。 */
@Composable
internal fun RankListRow(item: RankRowItem, pk: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp)
            .background(if (item.isCurrent) hexColor("#FFF6BE") else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
            if (item.rank in 1..3) AsyncImage("$RANK_IMG_HOST/badge-${item.rank}.png", null, Modifier.size(22.dp, 26.dp))
            else Text(item.rank.toString(), color = DZ.text01, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        AsyncImage(rankAvatarUrl(item.avatar), null, Modifier.size(36.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        Text(rankTruncatedNickname(item.nickname), Modifier.weight(1f), DZ.text01, 15.sp, maxLines = 1)
        if (pk) {
            Text("${item.totalWins ?: 0}胜 · ${item.totalScore ?: 0}分", color = DZ.text01, fontSize = 14.sp)
        } else {
            Text((item.score ?: 0).toString(), color = DZ.text01, fontSize = 15.sp)
            AsyncImage(RANK_COIN_ICON, null, Modifier.size(18.dp))
            item.likes?.let { Text("获赞 $it", color = DZ.text04, fontSize = 12.sp) }
        }
    }
}
