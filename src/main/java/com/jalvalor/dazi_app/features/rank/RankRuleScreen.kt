package com.jalvalor.dazi_app.features.rank

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.session.UserStore

/** Credit range of each RankMedal level, indexed like RankMedal.labels. */
private val rankLevelRanges = listOf("0~100", "101~300", "301~600", "601~1000", "1001~1500", "1501以上")

/** 等级规则：勋章分页（停在自己的等级）+ 六个等级的积分区间。 */
@Composable
fun RankRuleScreen() {
    val scope = rememberCoroutineScope()
    val pagerState = rememberPagerState(RankMedal.level(UserStore.userInfo.creditTotal) - 1) { RankMedal.labels.size }
    val level = pagerState.currentPage + 1
    val pageContent = RankHonorPageContent(level, scope, pagerState)

    Column(Modifier.fillMaxSize().background(hexColor("#FFEFA3")).statusBarsPadding().verticalScroll(rememberScrollState())) {
        RankNavBar("等级规则")
        HorizontalPager(pagerState, Modifier.fillMaxWidth().padding(top = 24.dp).height(128.dp), contentPadding = PaddingValues(horizontal = 120.dp)) { page ->
            with(pageContent) { Content(page) }
        }
        Text("${RankMedal.labels[level - 1]}：${rankLevelRanges[level - 1]} 积分", Modifier.fillMaxWidth().padding(top = 8.dp),
            DZ.text01, 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Column(Modifier.fillMaxWidth().padding(16.dp).background(Color.White, RoundedCornerShape(20.dp)).padding(16.dp)) {
            Text("等级说明", color = DZ.text01, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("等级由累计积分决定，积分越高等级越高。", Modifier.padding(top = 4.dp, bottom = 8.dp), DZ.text03, 14.sp)
            RankMedal.labels.forEachIndexed { i, label ->
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    Text("Lv${i + 1}  $label", Modifier.weight(1f), if (i + 1 == level) DZ.text01 else DZ.text02, 15.sp,
                        fontWeight = if (i + 1 == level) FontWeight.Bold else FontWeight.Normal)
                    Text("${rankLevelRanges[i]} 积分", color = DZ.text02, fontSize = 15.sp)
                }
            }
        }
        Spacer(Modifier.navigationBarsPadding())
    }
}
