/*
 * Draws one chapter row of a lazy list at a given index and handles taps on it. The selected
 * index, the playing row id and the list scroll state are shared mutable state passed in. Each row
 * reads them to pick its colours and writes them when tapped. Rows share this state, so changing
 * the selection in one row recolours the others.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.core.design.DZ
import com.jalvalor.dazi_app.core.service.CourseService
import com.jalvalor.dazi_app.core.ui.clickableNoRipple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SyllableItemContent(
    private val items: List<CourseService.Chapter>,
    private val coroutineScope: CoroutineScope,
    private val navListState: LazyListState,
    private val selectedIndex: MutableIntState,
    private val playingRowId: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val chapter = items.get(i)
        // Reading intValue during composition makes the row recompose whenever any row changes the
        // selection.
        val selected = (i == selectedIndex.intValue)
        // Picking another chapter stops playback and scrolls the chapter list to it
        val onClick: () -> Unit = remember(coroutineScope, i, navListState) {
            {
                // The check reads the state at click time, not the captured selected value, so
                // tapping the current row leaves playback and scroll untouched.
                if (i != selectedIndex.intValue) {
                    AudioPlayer.stop()
                    // Cleared together with stop, so no row id stays marked as playing once audio
                    // halts.
                    playingRowId.value = null
                    selectedIndex.intValue = i
                    // animateScrollToItem suspends, so it runs in the passed scope; tapping index
                    // 5 brings item 5 to the start of the list.
                    coroutineScope.launch {
                        navListState.animateScrollToItem(i)
                    }
                }
            }
        }
        // A 56dp rounded card filled with syllableBrand when selected and white otherwise.
        Box(Modifier.padding(horizontal = 8.dp).fillMaxWidth().height(56.dp).clip(RoundedCornerShape(16.dp)).background(if (selected) syllableBrand else Color.White)
        .clickableNoRipple(onClick
        ),contentAlignment = Alignment.Center) {
            // The title colour follows the selection too: text01 when selected, text03 otherwise.
            Text(text = chapter.title,color = if (selected) DZ.text01 else DZ.text03,fontSize = 16.sp,fontWeight = FontWeight.SemiBold)
        }
    }
}
