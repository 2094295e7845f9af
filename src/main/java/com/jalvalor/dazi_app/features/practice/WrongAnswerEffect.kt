package com.jalvalor.dazi_app.features.practice

import com.jalvalor.dazi_app.core.ui.ToastCenter
import kotlinx.coroutines.delay

// Clears the wrong selection after a short pause and asks the user to try again.
private suspend fun wrongAnswerEffect(selectedAnswer: androidx.compose.runtime.MutableState<String?>) {
  delay(800)
  // Clearing only after the pause keeps the wrong choice visible first.
  selectedAnswer.value = null
  ToastCenter.show("答错了，再试试", ToastCenter.Icon.NONE, 1500L)
}
