/*
 * Passes feedback.nextLessonId to the engine unchecked, even when it is empty.
 */
package com.jalvalor.dazi_app.features.practice

/**
 * 前往反馈数据中给出的下一课。
 */
suspend fun goToNextLessonAction(engine: PracticeEngine, feedback: PracticeFeedbackData) {
    engine.goNextLesson(feedback.nextLessonId)
}
