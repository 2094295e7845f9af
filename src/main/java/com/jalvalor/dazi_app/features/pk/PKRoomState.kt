package com.jalvalor.dazi_app.features.pk

/**
 * State of one PK room, with the players keyed by id.
 */
data class PKRoomState(
    val roomId: String = "",
    val contestId: Int = 0,
    val ownerId: Int = 0,
    val contestType: Int = 0,
    val maxPlayers: Int = 0,
    val lessonCount: Int = 0,
    val lessonList: String = "",
    val roomStatus: Int = 0,
    val inviteCode: String = "",
    val maxDuration: Double = 0.0,
    val players: Map<String, PKPlayerState> = emptyMap(),
)
