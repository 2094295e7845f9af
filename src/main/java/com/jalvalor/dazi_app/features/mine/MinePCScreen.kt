/*
 * Shows a static information page about the desktop edition. It has a top bar whose back action
 * pops the current route, followed by a scrollable column holding an illustration and one
 * paragraph of fixed text. The screen keeps no state of its own apart from the remembered scroll
 * position, and it reads nothing from the network or a view model, so it renders the same content
 * every time.
 */
package com.jalvalor.dazi_app.features.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.R
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.ui.DZNavBar

/**
 * Desktop version screen: PC illustration plus an introduction text.
 */
@Composable
fun MinePCScreen() {
    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // The back action calls AppRouter.pop(), which leaves this screen.
        DZNavBar("电脑端", { AppRouter.pop() })
        // verticalScroll comes before padding, so the 16dp inset scrolls together with the content
        // rather than staying fixed at the edges.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(32.dp),
        ) {
            // The height is fixed at 320dp and Fit keeps the aspect ratio, so the width follows
            // the drawable's proportions. A null contentDescription leaves the image out of
            // accessibility services.
            androidx.compose.foundation.Image(
                painter = painterResource(R.drawable.cdn_pc),
                contentDescription = null,
                modifier = Modifier.height(320.dp),
                contentScale = ContentScale.Fit,
            )
            // fillMaxWidth makes the paragraph wrap at the column width, and the 24sp line height
            // spaces out the 14sp lines.
            Text(
                "打字鸭提供了电脑打字练习平台，用电脑浏览器打开www.typingpractice.example即可开始练习，电脑端提供了丰富的课程内容，包含基准键练习、左右手练习、中文注音练习、汉字练习、英文练习等，课程内容还加入了闯关游戏、打字比赛、双人PK提高学习趣味。帮助您快速成为电脑打字高手!",
                modifier = Modifier.fillMaxWidth(),
                fontSize = 14.sp,
                color = DZ.text02,
                lineHeight = 24.sp,
            )
        }
    }
}
