/*
 * Shows the user's practice history as a scrollable card list, fetched once when the screen enters
 * composition. MineRecordScreen keeps the list in local state and passes each item to RecordRow,
 * which draws the lesson title, the practice time and a "continue" hint. Tapping a row opens that
 * lesson's practice. If loading fails, the card stays empty.
 */
package com.jalvalor.dazi_app.features.mine

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.R
import com.jalvalor.dazi_app.app.AppRouter
import com.jalvalor.dazi_app.app.PracticeRouteParams
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.design.hexColor
import com.jalvalor.dazi_app.core.service.UserService
import com.jalvalor.dazi_app.core.ui.DZNavBar

@Composable
fun MineRecordScreen() {
    // Starts empty, so the first frame shows only the header and an empty white card. Assigning
    // the loaded list triggers recomposition.
    var records by remember { mutableStateOf<List<UserService.PracticeHistoryItem>>(emptyList()) }
    // The Unit key runs the load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        // Any exception becomes an empty list, so a failed load shows no rows instead of crashing
        // the screen.
        records = try { UserService.practiceHistory() } catch (_: Exception) { emptyList() }
    }

    Column(modifier = Modifier.fillMaxSize().background(DZ.bg)) {
        DZNavBar(title = "练习记录", onBack = { AppRouter.pop() })
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(top = 16.dp)
        ) {
            // This screen does not enforce the stated limit itself. Every item the call returns is
            // rendered.
            Text("只显示最近100次练习记录", color = DZ.text03, fontSize = 14.sp)
            Column(
                modifier = Modifier.padding(top = 16.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp)).background(Color.White)
            ) {
                // isLast is true only for the final index. For example, with 3 records only index
                // 2 skips its divider. An empty list renders no rows.
                records.forEachIndexed { index, item ->
                    RecordRow(item, isLast = index == records.size - 1)
                }
            }
            // This empty box adds bottom space equal to the navigation bar inset, so the last row
            // can scroll clear of it.
            Box(modifier = Modifier.navigationBarsPadding())
        }
    }
}

@Composable
private fun RecordRow(item: UserService.PracticeHistoryItem, isLast: Boolean) {
    Box(
        modifier = Modifier.fillMaxWidth()
            .minePressClickable(pressedColor = hexColor("#F5F5F5")) {
                // Only lessonId is passed on. The title and time are used for display only.
                AppRouter.openPractice(PracticeRouteParams(item.lessonId))
            }
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(item.lessonTitle, color = DZ.text01, fontSize = 16.sp)
                Text(item.practiceTime, color = DZ.text04, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp))
            }
            // The weighted spacer takes the leftover width, which pushes the continue hint to the
            // right edge.
            Spacer(modifier = Modifier.weight(1f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("继续练习", color = hexColor("#999999"), fontSize = 14.sp)
                Image(painter = painterResource(R.drawable.cdn_my_next),
                    contentDescription = null,
                    modifier = Modifier.padding(start = 8.dp).size(16.dp))
            }
        }
        // Divider between rows, omitted after the last one
        if (!isLast) {
            // Aligned to the bottom of the row's Box, the divider overlays the row's bottom
            // padding rather than adding height.
            Box(
                modifier = Modifier.align(Alignment.BottomCenter)
                    .fillMaxWidth().height(1.dp).background(DZ.divider)
            )
        }
    }
}
