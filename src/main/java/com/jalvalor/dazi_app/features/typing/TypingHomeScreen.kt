/*
 * Builds the home screen of the typing tab. It loads the course categories once and shows a
 * skeleton until that load ends. It then lays out each category's packages as a two-column grid of
 * tappable cells, followed by a PK banner. A header above the scroll area shows the user's Chinese
 * and English speeds from UserStore and a speed-test button. User info is refreshed whenever this
 * screen becomes the front of the typing tab, and taps go through AppRouter to push a route or
 * raise the login screen.
 */
package com.jalvalor.dazi_app.features.typing

import androidx.compose.ui.res.painterResource
import com.jalvalor.dazi_app.R
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.getValue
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
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.app.AppTab
import com.jalvalor.dazi_app.core.design.CDN
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.service.CourseService
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import com.jalvalor.dazi_app.core.ui.ToastCenter
import com.jalvalor.dazi_app.features.rank.RankSkeletonBlock as SkeletonBlock
import java.util.Locale

@Composable
fun TypingHomeScreen() {
    var categories by remember { mutableStateOf<List<CourseService.Category>>(emptyList()) }
    // Starts true so the first frame shows the skeleton. Both the success and the failure branch
    // clear it, so a failed load leaves an empty category list with only the banner below.
    var loading by remember { mutableStateOf(true) }

    // Keyed on Unit, so the load runs once per entry into composition. If the screen leaves
    // composition and comes back, the remembered state resets and the load runs again.
    LaunchedEffect(Unit) {
        runCatching { CourseService.categoryList() }
            .onSuccess { categories = it; loading = false }
            .onFailure { loading = false; ToastCenter.show("加载失败，请重试") }
    }

    // 显示在前台时刷新用户信息
    val visible = AppRouter.selectedTab == AppTab.TYPING && AppRouter.typingStack.isEmpty() &&
        AppRouter.practiceSession == null && !AppRouter.showLogin
    // Keyed on the visibility flag, so the effect restarts on every change but refreshes only when
    // the flag is true, such as on a return from the typing stack or from the login screen. A
    // failed refresh is swallowed by runCatching and shows no toast.
    LaunchedEffect(visible) {
        if (visible) runCatching { UserStore.refreshUserInfo() }
    }

    Column(Modifier.fillMaxSize().background(DZ.primary)) {
        Header()
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(DZ.bg)
                .verticalScroll(rememberScrollState())
                .padding(8.dp),
        ) {
            if (loading) {
                TypingSkeleton()
            } else {
                Sections(categories)
                PKBanner()
            }
        }
    }
}

@Composable
private fun Header() {
    val user = UserStore.userInfo
    // Formats with Locale.US so the decimal mark is a dot whatever the device locale. For example,
    // 72.36 becomes "72.4", and a missing speed shows "0.0".
    val cn = user.speedCn?.let { "%.1f".format(Locale.US, it) } ?: "0.0"
    val en = user.speedEn?.let { "%.1f".format(Locale.US, it) } ?: "0.0"

    Column(Modifier.fillMaxWidth().background(DZ.primary).statusBarsPadding().padding(horizontal = 8.dp).padding(bottom = 12.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AsyncImage(model = CDN.img("logo.png"), contentDescription = null, modifier = Modifier.size(34.dp, 43.dp))
                Text("专业打字练习平台", color = DZ.text01, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                Text("中文: ${cn}字/分", color = DZ.text02, fontSize = 16.sp)
                Text("英文: ${en}字/分", color = DZ.text02, fontSize = 16.sp)
            }
            // The weighted spacer takes the leftover width and pushes the speed-test button to the
            // right edge.
            Spacer(Modifier.weight(1f))
            Box(
                Modifier
                    .size(86.dp, 32.dp)
                    .clip(CircleShape)
                    .background(hexColor("#FFE974"))
                    .border(1.dp, DZ.primary01, CircleShape)
                    .clickableNoRipple {
                        // Signed-out users get the login flag set instead of the speed-test route.
                        if (UserStore.isAuthenticated()) AppRouter.push(AppRoute.SpeedTest)
                        else AppRouter.showLogin = true
                    },
                contentAlignment = Alignment.Center,
            ) { Text("速度测试", color = DZ.text01, fontSize = 16.sp) }
        }
    }
}

@Composable
private fun Sections(list: List<CourseService.Category>) {
    // The counter runs across every category rather than restarting per card, so cell colours keep
    // cycling. For example, a first category with 3 packages uses colours 0, 1 and 2, and the next
    // category starts at colour 3 and then wraps to 0. It is a plain local reset on each
    // recomposition, so the colouring depends only on the list.
    var i = 0
    list.forEach { cat ->
        Column(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(16.dp),
        ) {
            Text(
                cat.title,
                modifier = Modifier.padding(bottom = 12.dp),
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // chunked(2) yields pairs, and the last chunk holds one package when the count is
                // odd.
                cat.packages.chunked(2).forEach { twins ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        twins.forEach { pkg ->
                            PackageCell(pkg, cat.categoryId, color = hexColor(cellColors[i % cellColors.size])).also { i++ }
                        }
                        // A lone cell would otherwise take the whole row. The spacer fills the
                        // empty second column so the cell keeps half the width, like the cells
                        // above it.
                        if (twins.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * The four background colours are picked in turn by the running counter modulo 4.
 */
private val cellColors = listOf("#FDF5F3", "#FFFBEF", "#F1FBF3", "#F2F9FF")

@Composable
private fun RowScope.PackageCell(pkg: CourseService.Package, categoryId: Int, color: Color) {
    Row(
        Modifier
            .weight(1f)
            .height(76.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(color)
            .clickableNoRipple {
                // A category id of 0 or an empty package name counts as not yet available. The
                // cell shows a toast instead of navigating.
                if (categoryId == 0 || pkg.name.isEmpty()) {
                    ToastCenter.show("${pkg.name}功能开发中")
                } else {
                    // The route takes the category id as a string, together with the package name.
                    AppRouter.push(AppRoute.LessonList(categoryId.toString(), pkg.name))
                }
            }
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(pkg.name, color = DZ.text01, fontSize = 16.sp)
        AsyncImage(model = pkg.icon, contentDescription = null, modifier = Modifier.size(52.dp))
    }
}

@Composable
private fun PKBanner() {
    // Tapping the banner hands the PK home route to AppRouter.pushRequiringLogin. FillWidth scales
    // the image to the full width and takes its height from the aspect ratio.
    AsyncImage(
        model = CDN.img("pk.png"),
        contentDescription = "PK",
        // A local picture stands in while the banner cannot be fetched, so the way into PK stays visible.
        error = painterResource(R.drawable.cdn_m_pk_rank),
        modifier = Modifier
            .fillMaxWidth()
            .clickableNoRipple { AppRouter.pushRequiringLogin(AppRoute.PKHome) },
        contentScale = ContentScale.FillWidth,
    )
    Spacer(Modifier.height(16.dp))
}

@Composable
private fun TypingSkeleton() {
    // Mirrors the loaded layout with the same paddings, corners and cell height: two category
    // cards, each with a title bar and a 2×2 grid of cells. This keeps the swap to real content
    // close in shape. The cells here stay white rather than taking the palette colours.
    repeat(2) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(16.dp),
        ) {
            SkeletonBlock(Modifier.size(120.dp, 24.dp))
            Spacer(Modifier.height(12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                repeat(2) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        repeat(2) {
                            Row(
                                Modifier
                                    .weight(1f)
                                    .height(76.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color.White)
                                    .padding(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                SkeletonBlock(Modifier.size(60.dp, 16.dp))
                                SkeletonBlock(Modifier.size(52.dp), 8.dp)
                            }
                        }
                    }
                }
            }
        }
    }
    // Holds the place of the PK banner. The spacer after it matches the one that follows the real
    // banner.
    SkeletonBlock(Modifier.fillMaxWidth().height(150.dp), 8.dp)
    Spacer(Modifier.height(16.dp))
}
