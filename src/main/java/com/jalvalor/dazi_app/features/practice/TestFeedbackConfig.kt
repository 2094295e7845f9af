/*
 * Immutable holder of three Double thresholds, each with a default.
 */
package com.jalvalor.dazi_app.features.practice

/**
 * Data class, so copy() can override one threshold and keep the rest.
 */
data class TestFeedbackConfig(
    val maxDuration: Double = 600.0,
    val minAccuracy: Double = 85.0,
    val minSpeed: Double = 3.0
)
