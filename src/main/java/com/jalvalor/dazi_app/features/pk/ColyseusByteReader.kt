/*
 * Decodes MessagePack-style numbers and strings from a byte array by advancing one offset cursor,
 * so values must be read in the order they were written. Consuming reads check bounds first and
 * throw ColyseusDecodeException on short input, while peek and nextIsString look ahead without
 * moving. Multi-byte integers are read little-endian.
 */
package com.jalvalor.dazi_app.features.pk

class ColyseusByteReader(val bytes: ByteArray) {
    var offset: Int = 0

    val hasMore: Boolean
        get() = offset < bytes.size

    fun peek(): Int {
        if (offset >= bytes.size) throw ColyseusDecodeException("truncated")
        return bytes[offset].toInt() and 0xFF
    }

    fun byte(): Int {
        if (offset >= bytes.size) throw ColyseusDecodeException("truncated")
        val b = bytes[offset].toInt() and 0xFF
        offset++
        return b
    }

    fun read(n: Int): ByteArray {
        // The check runs before copying, so a length longer than the remaining bytes throws and
        // leaves offset unchanged.
        if (offset + n > bytes.size) throw ColyseusDecodeException("truncated")
        val r = bytes.copyOfRange(offset, offset + n)
        offset += n
        return r
    }

    fun uint16LE(): Int {
        val b = read(2)
        // The low byte comes first: 0x34 then 0x12 gives 0x1234.
        return (b[0].toInt() and 0xFF) or ((b[1].toInt() and 0xFF) shl 8)
    }

    fun uint32LE(): Long {
        val b = read(4)
        return (b[0].toLong() and 0xFF) or
            ((b[1].toLong() and 0xFF) shl 8) or
            ((b[2].toLong() and 0xFF) shl 16) or
            ((b[3].toLong() and 0xFF) shl 24)
    }

    fun uint64LE(): Long {
        val b = read(8)
        var v = 0L
        for (i in 0 until 8) v = v or ((b[i].toLong() and 0xFF) shl (i * 8))
        return v
    }

    /** Decode a MessagePack number. Result is double (covers float + signed/unsigned int64). */
    fun number(): Double {
        var prefix = byte()
        // A byte below 0x80 is its own value, so 0x05 gives 5. From 0xe0 up the byte is read as
        // signed, so 0xff gives -1.
        if (prefix < 0x80) return prefix.toDouble() // positive fixint
        if (prefix >= 0xe0) return prefix.toByte().toDouble() // negative fixint
        when (prefix) {
            0xcc -> prefix = byte()
            0xcd -> prefix = uint16LE()
            0xce -> return uint32LE().toDouble()
            // The value is treated as unsigned, so values above Long.MAX_VALUE stay positive.
            0xcf -> return uint64LE().toULong().toDouble()
            // These cases store the decoded value back into prefix and finish at the last return.
            // For example, 0xd0 followed by 0xfe gives -2.
            0xd0 -> prefix = byte().toByte().toInt()
            0xd1 -> prefix = uint16LE().toShort().toInt()
            0xd2 -> prefix = uint32LE().toInt()
            0xd3 -> return uint64LE().toDouble()
            0xca -> return Float.fromBits(uint32LE().toInt()).toDouble()
            0xcb -> return Double.fromBits(uint64LE())
            else -> throw ColyseusDecodeException("bad number prefix: $prefix")
        }
        return prefix.toDouble()
    }

    fun numberInt(): Int = number().toInt()

    fun string(): String {
        val prefix = byte()
        val len = when {
            // The low five bits are the length, so 0xa3 means a three-byte string.
            prefix in 0xa0..0xbf -> prefix and 0x1f
            prefix == 0xd9 -> byte()
            prefix == 0xda -> uint16LE()
            prefix == 0xdb -> uint32LE().toInt()
            else -> throw ColyseusDecodeException("bad string prefix: $prefix")
        }
        return String(read(len), Charsets.UTF_8)
    }

    fun boolean(): Boolean = byte() != 0

    /**
     * Accepts the same prefixes as string() but returns false at the end of input instead of
     * throwing.
     */
    fun nextIsString(): Boolean {
        if (offset >= bytes.size) return false
        val b = bytes[offset].toInt() and 0xFF
        return (b in 0xa0..0xbf) || (b == 0xd9) || (b == 0xda) || (b == 0xdb)
    }
}
