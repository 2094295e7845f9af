/*
 * Models a decoded MessagePack value as a closed set of cases. Nullable accessors convert a case
 * to a Kotlin type, or return null when the case or range does not fit.
 */
package com.jalvalor.dazi_app.features.pk

/**
 * MessagePack 值类型。
 */
sealed class MsgPackValue {
    data object Null : MsgPackValue()
    data class Bool(val value: Boolean) : MsgPackValue()
    data class Integer(val value: Long) : MsgPackValue()
    data class UInteger(val value: Long) : MsgPackValue()
    data class Real(val value: Double) : MsgPackValue()
    data class Str(val value: String) : MsgPackValue()
    /**
     * A plain class, so equality compares array identity rather than contents.
     */
    class Binary(val value: ByteArray) : MsgPackValue()
    data class Arr(val items: List<MsgPackValue>) : MsgPackValue()
    data class MapVal(val pairs: List<Pair<MsgPackValue, MsgPackValue>>) : MsgPackValue()

    val stringValue: String?
        get() = (this as? Str)?.value

    val intValue: Int?
        get() = when (this) {
            is Integer -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else null
            is UInteger -> if (value in 0..Int.MAX_VALUE) value.toInt() else null
            is Real -> value.toInt()
            else -> null
        }

    val doubleValue: Double?
        get() = when (this) {
            is Integer -> value.toDouble()
            // 按无符号 64 位解释
            is UInteger -> value.toULong().toDouble()
            is Real -> value
            else -> null
        }

    val boolValue: Boolean?
        get() = (this as? Bool)?.value

    operator fun get(key: String): MsgPackValue? {
        val map = this as? MapVal ?: return null
        // Only Str keys can match. With duplicate keys, the first pair wins.
        return map.pairs.firstOrNull { it.first.stringValue == key }?.second
    }
}
