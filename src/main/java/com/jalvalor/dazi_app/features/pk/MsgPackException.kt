/*
 * Signals a value MessagePack cannot encode or bytes that cannot be decoded.
 */
package com.jalvalor.dazi_app.features.pk

class MsgPackException(message: String) : Exception(message)
