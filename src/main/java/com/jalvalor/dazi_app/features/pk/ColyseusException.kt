package com.jalvalor.dazi_app.features.pk

/**
 * Sealed, so a `when` over Matchmake and InvalidResponse is exhaustive.
 */
sealed class ColyseusException(message: String) : Exception(message) {
    /** matchmake 响应里有 `error` 字段。 */
    class Matchmake(val code: Int, override val message: String) : ColyseusException(message)
    /** matchmake 响应无法解析，或缺 roomId/sessionId 等必需字段。 */
    data object InvalidResponse : ColyseusException("invalid response")
}
