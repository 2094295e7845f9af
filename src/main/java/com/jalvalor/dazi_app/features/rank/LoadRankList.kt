/*
 * Fetches the score ranking list as a Result that holds any thrown exception.
 */
package com.jalvalor.dazi_app.features.rank

import com.jalvalor.dazi_app.core.service.RankService

internal suspend fun loadRankList() = runCatching {
    RankService.rankList()
}
