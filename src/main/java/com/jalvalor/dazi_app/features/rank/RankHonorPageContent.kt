/*
 * Draws one page of a horizontal medal pager: the page index picks a medal level, and only the
 * page whose level equals selectedLevel shows a larger coloured medal plus a title image, while
 * other pages show a smaller grey medal. Tapping a page scrolls the given pagerState to that page
 * on the given scope.
 */
package com.jalvalor.dazi_app.features.rank

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.jalvalor.dazi_app.core.ui.clickableNoRipple

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 荣耀页 HorizontalPager 中单页的勋章内容，点击时滚动到该页 */
class RankHonorPageContent(
    private val selectedLevel: Int,
    private val scope: CoroutineScope,
    private val pagerState: PagerState
) {
    @Composable
    fun PagerScope.Content(page: Int) {
        // Pages are zero-based and levels one-based, so page 0 shows level 1 and page 5 shows
        // level 6.
        val level = page + 1
        val selected = level == selectedLevel
        // Size animates over 300 ms between 76×80 dp and 100×106 dp, so a change of selection
        // grows or shrinks the medal smoothly.
        val medalW by animateDpAsState(
            targetValue = if (selected) 100.dp else 76.dp,
            animationSpec = tween(300), label = "medalW"
        )
        val medalH by animateDpAsState(
            targetValue = if (selected) 106.dp else 80.dp,
            animationSpec = tween(300), label = "medalH"
        )

        Box(
            modifier = Modifier.fillMaxSize().clickableNoRipple {
                // animateScrollToPage suspends, so it runs in a coroutine; the tap itself leaves
                // selectedLevel unchanged.
                scope.launch { pagerState.animateScrollToPage(page) }
            }
        ) {
            AsyncImage(
                model = if (selected)
                    "https://assets.example/mobile-app/assets/mp/img/medal-$level.png"
                else
                    "https://assets.example/mobile-app/assets/mp/img/medal-grey-$level.png",
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).size(medalW, medalH)
            )
            if (selected) {
                AsyncImage(
                    model = "https://assets.example/mobile-app/assets/mp/img/medal-title-$level.png",
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopStart).offset(x = 130.dp).size(76.dp, 26.dp)
                )
            }
        }
    }
}
