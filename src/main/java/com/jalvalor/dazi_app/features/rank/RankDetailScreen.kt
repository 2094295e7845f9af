package com.jalvalor.dazi_app.features.rank

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import kotlinx.coroutines.launch

/** RankDetail 的 type 与页签：今日贡献榜、积分榜、PK 竞赛榜。 */
private val rankDetailTabs = listOf("today" to "今日贡献榜", "score" to "积分榜", "pk" to "PK竞赛榜")

/** 榜单详情：书签形页签 + 分页的完整榜单，打开时停在 type 对应的页。 */
@Composable
fun RankDetailScreen(type: String) {
    val lists = remember { List(rankDetailTabs.size) { mutableStateOf(emptyList<RankRowItem>()) } }
    val loaded = remember { mutableStateOf(false) }
    // The same three loads as the rank home; the check-in figures it also fills are not shown here.
    LaunchedEffect(Unit) {
        val unused = List(4) { mutableIntStateOf(0) }
        loadRankHomeData(unused[0], unused[1], unused[2], unused[3], mutableStateOf(emptyList()), lists[0], lists[1], lists[2])
        loaded.value = true
    }
    val pagerState = rememberPagerState(rankDetailTabs.indexOfFirst { it.first == type }.coerceAtLeast(0)) { rankDetailTabs.size }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize().background(hexColor("#FFEFA3")).statusBarsPadding()) {
        RankNavBar("排行榜")
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(top = 8.dp)) {
            rankDetailTabs.forEachIndexed { i, (_, title) ->
                val selected = pagerState.currentPage == i
                Box(
                    Modifier.weight(1f).height(44.dp)
                        .background(if (selected) Color.White else Color.Transparent, RankBookmarkTabShape())
                        .clickableNoRipple { scope.launch { scrollToRankPage(pagerState, i) } },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(title, color = if (selected) DZ.text01 else DZ.text03, fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        HorizontalPager(pagerState, Modifier.fillMaxWidth().weight(1f).background(Color.White)) { page ->
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                val list = lists[page].value
                if (list.isEmpty()) Text(if (loaded.value) "暂无数据" else "加载中...", Modifier.fillMaxWidth().padding(vertical = 32.dp), DZ.text04, 14.sp, textAlign = TextAlign.Center)
                list.forEach { RankListRow(it, pk = rankDetailTabs[page].first == "pk") }
                Spacer(Modifier.navigationBarsPadding())
            }
        }
    }
}
