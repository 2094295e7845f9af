/*
 * Immutable record of one practice outcome; every field has a default, so an empty instance can be
 * built.
 */
package com.jalvalor.dazi_app.features.practice

/**
 * isSuccess is an Int rather than a Boolean, and the last three fields are nullable.
 */
data class PracticeFeedbackData(
    val lessonId: String = "",
    val speed : Int = 0,
    val accuracy : Int = 0,
    val duration : Int = 0,
    val creditTotal : Int = 0,
    val creditCurrent : Int = 0,
    val isSuccess : Int = 0,
    val minAccuracy : Double = 0.0,
    val minSpeed : Double = 0.0,
    val maxDuration : Double = 0.0,
    val nextLessonId: String = "",
    val contentType : Int = 0,
    val from : String ?= null,
    val categoryId: String ?= null,
    val packageName : String ?= null
)
