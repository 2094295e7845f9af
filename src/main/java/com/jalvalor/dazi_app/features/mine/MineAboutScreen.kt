/*
 * Builds a static "about" page: a white full-screen column holds a navigation bar and, below it, a
 * scrolling body. The body shows a yellow banner with the logo and two bold lines, then a
 * description paragraph, then two cropped images. The only state is the remembered scroll
 * position.
 */
package com.jalvalor.dazi_app.features.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvalor.dazi_app.R
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.ui.DZNavBar

@Composable
fun MineAboutScreen() {
    Column(Modifier.fillMaxSize().background(Color.White)) {
        // The back action calls AppRouter.pop(), so where the user lands depends on the router's
        // stack.
        DZNavBar("关于我们", { AppRouter.pop() })
        // The nav bar sits outside this scrolling column, so it stays fixed while only the content
        // below it scrolls; rememberScrollState keeps the offset across recompositions.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(
                modifier = Modifier.fillMaxWidth().background(hexColor("#FFD100")).padding(horizontal = 32.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null content description marks the logo as decorative for accessibility, and
                // its fixed 70×88 dp size does not scale with the banner.
                Image(painterResource(R.drawable.cdn_logo_1), null, Modifier.size(70.dp, 88.dp))
                Column(Modifier.padding(start = 24.dp)) {
                    Text("打字鸭", color = DZ.text01, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("助您快速成为打字高手", color = DZ.text01, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
                }
            }
            Text(
                "打字鸭是由示例团队研发的在线打字练习平台，示例团队致力于研发学习工具、云端软件，致力于通过技术创新提高工作和学习效率，多款产品已经成为行业必备工具。",
                color = DZ.text02, fontSize = 16.sp, lineHeight = 26.sp, modifier = Modifier.padding(16.dp)
            )
            Column(Modifier.padding(horizontal = 16.dp)) {
                // Crop fills the full width at 180 dp and trims any overflow instead of leaving
                // empty bars.
                Image(painterResource(R.drawable.cdn_about_1), null, Modifier.fillMaxWidth().height(180.dp), contentScale = ContentScale.Crop)
                // The padding comes before height, so the 16 dp gap lies outside the image: the
                // row takes 196 dp and the picture still gets 180 dp.
                Image(painterResource(R.drawable.cdn_about_2), null, Modifier.padding(top = 16.dp).fillMaxWidth().height(180.dp), contentScale = ContentScale.Crop)
            }
            // Leaves 16 dp below the last image when the page is scrolled to the end.
            Spacer(Modifier.height(16.dp))
        }
    }
}
