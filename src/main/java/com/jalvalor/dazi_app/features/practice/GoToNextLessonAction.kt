package com.jalvalor.dazi_app.features.practice

/**
 * 前往反馈数据中给出的下一课。
 */
suspend fun goToNextLessonAction(engine: PracticeEngine, fb: PracticeFeedbackData) {
   val nextLessonId = fb.nextLessonId
    // Passed on unchecked, so default feedback data sends an empty string.
    engine.goNextLesson(nextLessonId)
}
