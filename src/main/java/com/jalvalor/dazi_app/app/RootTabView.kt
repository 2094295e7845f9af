package com.jalvalor.dazi_app.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.jalvalor.dazi_app.R
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.clickableNoRipple

@Composable
fun RootTabView() {
    // 各 tab 永遠常駐，用 zIndex/alpha 切換顯示
    Box(Modifier.fillMaxSize()) {
        AppTab.entries.forEach { tab ->
            val active = AppRouter.selectedTab == tab
            // Every tab stays composed so its state survives switching. zIndex puts the selected
            // tab on top for drawing and touch, and alpha hides the others. The empty pointer
            // input makes each layer take every touch on it, so none reaches a hidden tab.
            Box(
                Modifier.fillMaxSize().zIndex(if (active) 1f else 0f).alpha(if (active) 1f else 0f).pointerInput(Unit) {},
            ) { TabStack(tab) }
        }
    }
    // 系統返回：目前 tab 的堆疊非空時 pop
    BackHandler(enabled = AppRouter.stack(AppRouter.selectedTab).isNotEmpty()) { AppRouter.pop() }
}

@Composable
private fun TabStack(tab: AppTab) {
    val stack = AppRouter.stack(tab)
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().weight(1f)) { TabHome(tab) }
            // The tab bar lives inside each tab's layer, so it switches along with that tab.
            if (stack.isEmpty()) DZTabBar()                              // 堆疊為空時才顯示 tab bar
        }
        // Routes are drawn in push order, so the last one pushed is on top. The white background
        // hides the layers underneath, which stay composed, and the empty pointer input keeps
        // touches on blank spots from reaching them.
        stack.forEach { route ->                                         // 推入的頁面疊在 tab 首頁之上
            Box(Modifier.fillMaxSize().background(Color.White).pointerInput(Unit) {}) { RouteDestination(route) }
        }
    }
}

@Composable
fun DZTabBar() {
    data class Item(val tab: AppTab, val title: String, val icon: Int, val iconHL: Int)
    val items = listOf(
        Item(AppTab.TYPING, "打字",  R.drawable.tab_typing, R.drawable.tab_typinghl),
        Item(AppTab.PINYIN, "拼音",  R.drawable.tab_pinyin, R.drawable.tab_pinyinhl),
        Item(AppTab.RANK,   "荣誉榜", R.drawable.tab_rank,   R.drawable.tab_rankhl),
        Item(AppTab.MINE,   "我的",  R.drawable.tab_mine,   R.drawable.tab_minehl),
    )
    // clickableNoRipple：tab 切換沒有水波紋
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color.Black.copy(alpha = 0.1f)))
        Row(Modifier.fillMaxWidth().height(48.dp)) {
            items.forEach { item ->
                val on = AppRouter.selectedTab == item.tab
                // 未登入點「我的」時改為顯示登入
                val onTap = remember(item) { {
                    if (item.tab == AppTab.MINE && !UserStore.isAuthenticated()) {
                        AppRouter.showLogin = true
                    } else {
                        AppRouter.selectedTab = item.tab
                    }
                } }
                Column(
                    Modifier.weight(1f).fillMaxSize().clickableNoRipple(onTap),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(painterResource(if (on) item.iconHL else item.icon), contentDescription = item.title,
                        modifier = Modifier.size(26.dp))
                    Box(Modifier.height(3.dp))
                    Text(item.title, color = if (on) DZ.text else DZ.text04, fontSize = 10.sp)
                }
            }
        }
        // 白底補齊到導航列高度
        Box(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding())
    }
}
