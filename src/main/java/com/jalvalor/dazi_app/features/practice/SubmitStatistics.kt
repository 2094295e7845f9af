package com.jalvalor.dazi_app.features.practice

/**
 * Hands the collected practice statistics to the caller-supplied hook.
 */
suspend fun submitStatistics(
    statistics: PracticeStatistics,
    onSubmitStats: suspend (PracticeStatistics) -> Unit,
) {
    // Suspends until the hook completes; the statistics are passed on unchanged.
    onSubmitStats(statistics)
}
