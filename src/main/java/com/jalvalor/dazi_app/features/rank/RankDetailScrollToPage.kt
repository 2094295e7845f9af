/*
 * Animates the pager to the given page, suspending until the scroll finishes.
 */
package com.jalvalor.dazi_app.features.rank

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToRankPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
