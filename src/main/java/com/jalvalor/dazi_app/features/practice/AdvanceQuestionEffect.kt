package com.jalvalor.dazi_app.features.practice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// After a short pause, either finishes the session or moves on to the next question.
private suspend fun advanceQuestionEffect(
    currentIndex: MutableIntState,
    questions: androidx.compose.runtime.MutableState<List<WriterQuestion>>,
    showCompleteDialog: androidx.compose.runtime.MutableState<Boolean>,
    scope: CoroutineScope,
    isAnimating: androidx.compose.runtime.MutableState<Boolean>,
    contentAlpha: Animatable<Float, AnimationVector1D>,
    contentScale: Animatable<Float, AnimationVector1D>,
    selectedAnswer: androidx.compose.runtime.MutableState<String?>,
    currentQuestionErrored: androidx.compose.runtime.MutableState<Boolean>,
    shuffledOptions: androidx.compose.runtime.MutableState<List<String>>,
    errors: MutableIntState
) {
  // The 800 ms delay is cancellable, so cancelling this coroutine during the pause skips both the
  // dialog and the switch.
  delay(800)

  // The last index is size - 1, so for 5 questions index 4 ends the session. An empty list also
  // ends here, since 0 >= -1.
  if (currentIndex.intValue >= questions.value.size - 1) {
    showCompleteDialog.value = true
  } else {
    // For 5 questions, index 2 moves to nextIndex 3.
    switchQuestion(
        scope = scope,
        isAnimating = isAnimating,
        questions = questions,
        contentAlpha = contentAlpha,
        contentScale = contentScale,
        currentIndex = currentIndex,
        selectedAnswer = selectedAnswer,
        currentQuestionErrored = currentQuestionErrored,
        shuffledOptions = shuffledOptions,
        errors = errors,
        nextIndex = currentIndex.intValue + 1,
        updateError = true)
  }
}
