/*
 * Thin suspend wrapper that delegates directly to engine.retrySameLesson().
 */
package com.jalvalor.dazi_app.features.practice

/**
 * 重新练习当前课程。
 */
suspend fun retrySameLessonAction(engine: PracticeEngine) {
    engine.retrySameLesson()
}
