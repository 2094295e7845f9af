/*
 * Immutable record of one player in a PK contest. Every field has a default, so an instance can be
 * built with no arguments.
 */
package com.jalvalor.dazi_app.features.pk

data class PKPlayerState(
    val userId: Int = 0,
    val name: String = "",
    val avatar: String = "",
    val isAdmin: Int = 0,
    val rank: Int = 0,
    val progress: Double = 0.0,
    val startTime: Double = 0.0,
    val finishTime: Double = 0.0,
    val speed: Double = 0.0,
    val duration: Double = 0.0,
    val winCount: Int = 0,
)
