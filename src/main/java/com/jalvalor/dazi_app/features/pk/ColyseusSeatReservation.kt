package com.jalvalor.dazi_app.features.pk

/**
 * Seat reservation for joining a Colyseus room.
 */
data class ColyseusSeatReservation(
    val roomId: String,
    val processId: String,
    val sessionId: String,
    val host: String,
    val publicAddress: String?,
    val reconnectionToken: String?,
)
