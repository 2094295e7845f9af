/*
 * Parses MessagePack bytes one value at a time, advancing a public offset so a caller can decode
 * consecutive values and check hasMore between them. decodeValue reads a prefix byte and
 * dispatches to helpers that read big-endian lengths and then payloads, recursing for array and
 * map elements. Every read is bounds-checked and throws MsgPackException("truncated") rather than
 * running past the end. Unsigned encodings become UInteger and signed ones Integer, matching how
 * MessagePack.pack writes them back.
 */
package com.jalvalor.dazi_app.features.pk

/**
 * Decodes MessagePack bytes into [MsgPackValue] trees, starting at [offset].
 */
class MsgPackReader(private val bytes: ByteArray, var offset: Int = 0) {

    val hasMore: Boolean get() = offset < bytes.size

    private fun byte(): Int {
        if (offset >= bytes.size) throw MsgPackException("truncated")
        val b = bytes[offset].toInt() and 0xff
        offset += 1
        return b
    }

    private fun read(n: Int): ByteArray {
        // Comparing against bytes.size - offset instead of offset + n avoids Int overflow, and the
        // n < 0 check catches 32-bit lengths of 2^31 or more that turned negative through toInt.
        if (n < 0 || n > bytes.size - offset) throw MsgPackException("truncated")
        val out = bytes.copyOfRange(offset, offset + n)
        offset += n
        return out
    }

    private fun be16(): Int = read(2).fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xff) }
    /**
     * be32 returns a Long so uint32 values above Int.MAX_VALUE stay positive; be64 can come out
     * negative for values at or above 2^63, which UInteger then carries as raw bits.
     */
    private fun be32(): Long = read(4).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }
    private fun be64(): Long = read(8).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }

    private fun str(length: Int): MsgPackValue =
        MsgPackValue.Str(String(read(length), Charsets.UTF_8))

    // Every encoded value takes at least one byte, so a container can never
    // hold more elements than there are bytes left in the input.
    private fun checkCount(count: Int, bytesPerItem: Int) {
        // Maps are checked with 2 bytes per item because each pair holds a key and a value, and
        // the Long multiplication keeps a huge count from overflowing.
        if (count < 0 || count.toLong() * bytesPerItem > (bytes.size - offset).toLong()) {
            throw MsgPackException("truncated")
        }
    }

    private fun arr(count: Int): MsgPackValue {
        checkCount(count, 1)
        return MsgPackValue.Arr(List(count) { decodeValue() })
    }

    private fun map(count: Int): MsgPackValue {
        checkCount(count, 2)
        return MsgPackValue.MapVal(List(count) { decodeValue() to decodeValue() })
    }

    @Throws(MsgPackException::class)
    fun decodeValue(): MsgPackValue {
        val b = byte()
        return when {
            // Positive fixint and the 0xcc-0xcf forms yield UInteger; the 0xd0-0xd3 forms yield
            // Integer, sign-extended through toByte, toShort or toInt, so 0xd0 0x9c reads back as
            // -100.
            b in 0x00..0x7f -> MsgPackValue.UInteger(b.toLong())
            b in 0x80..0x8f -> map(b and 0x0f)
            b in 0x90..0x9f -> arr(b and 0x0f)
            b in 0xa0..0xbf -> str(b and 0x1f)
            b == 0xc0 -> MsgPackValue.Null
            b == 0xc2 -> MsgPackValue.Bool(false)
            b == 0xc3 -> MsgPackValue.Bool(true)
            b == 0xc4 -> MsgPackValue.Binary(read(byte()))
            b == 0xc5 -> MsgPackValue.Binary(read(be16()))
            b == 0xc6 -> MsgPackValue.Binary(read(be32().toInt()))
            // Single-precision floats are widened to Double, so a Real no longer shows whether it
            // came from 0xca or 0xcb.
            b == 0xca -> MsgPackValue.Real(Float.fromBits(be32().toInt()).toDouble())
            b == 0xcb -> MsgPackValue.Real(Double.fromBits(be64()))
            b == 0xcc -> MsgPackValue.UInteger(byte().toLong())
            b == 0xcd -> MsgPackValue.UInteger(be16().toLong())
            b == 0xce -> MsgPackValue.UInteger(be32())
            b == 0xcf -> MsgPackValue.UInteger(be64())
            b == 0xd0 -> MsgPackValue.Integer(byte().toByte().toLong())
            b == 0xd1 -> MsgPackValue.Integer(be16().toShort().toLong())
            b == 0xd2 -> MsgPackValue.Integer(be32().toInt().toLong())
            b == 0xd3 -> MsgPackValue.Integer(be64())
            b == 0xd9 -> str(byte())
            b == 0xda -> str(be16())
            b == 0xdb -> str(be32().toInt())
            b == 0xdc -> arr(be16())
            b == 0xdd -> arr(be32().toInt())
            b == 0xde -> map(be16())
            b == 0xdf -> map(be32().toInt())
            // The prefix byte read as signed gives the negative fixint, e.g. 0xfb becomes -5;
            // prefixes with no branch above, such as 0xc1 and the extension types, end in the
            // else.
            b in 0xe0..0xff -> MsgPackValue.Integer(b.toByte().toLong())
            else -> throw MsgPackException("bad prefix: $b")
        }
    }
}
