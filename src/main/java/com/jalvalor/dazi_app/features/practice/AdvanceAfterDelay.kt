package com.jalvalor.dazi_app.features.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Returns at once without suspending the caller; the launched job is discarded, so only cancelling
 * the scope stops the advance.
 */
internal fun CoroutineScope.advanceAfterDelay(
    currentIndex: MutableIntState,
    questions: MutableState<List<MatchQuestion>>,
    showCompleteDialog: MutableState<Boolean>,
    isAnimating: MutableState<Boolean>,
    contentAlpha: Animatable<Float, AnimationVector1D>,
    selected: SnapshotStateList<String>,
    shuffledOptions: MutableState<List<String>>
) {
    launch {
        delay(1500)
        // Passes the outer scope, so anything pinyinMatchScreenNext launches belongs to it rather
        // than to this job.
        pinyinMatchScreenNext(
            this@advanceAfterDelay,
            currentIndex,
            questions,
            showCompleteDialog,
            isAnimating,
            contentAlpha,
            selected,
            shuffledOptions
        )
    }
}
