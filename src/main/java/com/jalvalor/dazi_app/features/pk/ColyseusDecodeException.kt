package com.jalvalor.dazi_app.features.pk

/** Colyseus 消息解码失败。 */
class ColyseusDecodeException(message: String) : Exception(message)
