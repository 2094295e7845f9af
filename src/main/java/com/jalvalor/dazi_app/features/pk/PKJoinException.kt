/*
 * Sealed hierarchy lets callers match exhaustively over its two singleton failure cases.
 */
package com.jalvalor.dazi_app.features.pk

/**
 * PK 加入房间的失败原因。
 */
sealed class PKJoinException : Exception() {
    data object RoomNotFound : PKJoinException()
    data object JoinFailed : PKJoinException()
}
