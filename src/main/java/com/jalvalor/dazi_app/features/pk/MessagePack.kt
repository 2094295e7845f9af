/*
 * Serializes Kotlin values into MessagePack bytes by walking them recursively and appending every
 * encoded element to one okio Buffer, which pack then drains into a byte array. packValue
 * dispatches on the runtime type of plain values, and packMsgPackValue handles prebuilt
 * MsgPackValue trees. Both share the same size-picking helpers for integers, strings, binaries and
 * container headers. Each helper writes a type prefix, then any big-endian length, then the
 * payload, choosing the shortest form the value fits. Containers are written as a header with the
 * element count, followed by the elements in iteration order.
 */
package com.jalvalor.dazi_app.features.pk

import okio.Buffer

/**
 * Minimal MessagePack encoder for plain values and [MsgPackValue] trees.
 */
object MessagePack {
    @Throws(MsgPackException::class)
    fun pack(value: Any?): ByteArray {
        val buffer = Buffer()
        packValue(value, buffer)
        // readByteArray consumes the whole buffer, so the returned array holds exactly the bytes
        // written for this one value.
        return buffer.readByteArray()
    }

    @Throws(MsgPackException::class)
    private fun packValue(value: Any?, out: Buffer) {
        // Byte, Short and Int are widened to Long so packInt picks the width from the value rather
        // than the declared type; for example the Long 5 still takes one byte.
        when (value) {
            null -> out.writeByte(0xc0)
            is MsgPackValue -> packMsgPackValue(value, out)
            is Boolean -> out.writeByte(if (value) 0xc3 else 0xc2)
            is String -> packString(value, out)
            is ByteArray -> packBinary(value, out)
            is Int -> packInt(value.toLong(), out)
            is Long -> packInt(value, out)
            is Short -> packInt(value.toLong(), out)
            is Byte -> packInt(value.toLong(), out)
            is Double -> {
                // Doubles always take 9 bytes: the 0xcb prefix plus the IEEE 754 bits, big-endian
                // as okio writes them; floats below use 0xca plus 4 bytes.
                out.writeByte(0xcb)
                out.writeLong(value.toRawBits())
            }
            is Float -> {
                out.writeByte(0xca)
                out.writeInt(value.toRawBits())
            }
            is List<*> -> {
                packArrayHeader(value.size, out)
                value.forEach { packValue(it, out) }
            }
            is Map<*, *> -> {
                // Keys go through toString, so a null key becomes "null", and two different keys
                // with the same text produce duplicate string keys in the output.
                packMapHeader(value.size, out)
                // Map keys are always encoded as strings.
                value.entries.forEach { (k, v) ->
                    packString(k.toString(), out)
                    packValue(v, out)
                }
            }
            else -> throw MsgPackException("unencodable: ${value::class}")
        }
    }

    private fun packMsgPackValue(value: MsgPackValue, out: Buffer) {
        when (value) {
            is MsgPackValue.Null -> out.writeByte(0xc0)
            is MsgPackValue.Bool -> out.writeByte(if (value.value) 0xc3 else 0xc2)
            is MsgPackValue.Integer -> packInt(value.value, out)
            is MsgPackValue.UInteger -> {
                // A negative value here is an unsigned number at or above 2^63 held in a Long's
                // bits, so it is written raw as uint64 (0xcf) instead of through packInt's signed
                // branch; MsgPackReader reads 0xcf back into the same bits.
                if (value.value >= 0) {
                    packInt(value.value, out)
                } else {
                    out.writeByte(0xcf)
                    out.writeLong(value.value)
                }
            }
            is MsgPackValue.Real -> {
                out.writeByte(0xcb)
                out.writeLong(value.value.toRawBits())
            }
            is MsgPackValue.Str -> packString(value.value, out)
            is MsgPackValue.Binary -> packBinary(value.value, out)
            is MsgPackValue.Arr -> {
                packArrayHeader(value.items.size, out)
                value.items.forEach { packMsgPackValue(it, out) }
            }
            is MsgPackValue.MapVal -> {
                packMapHeader(value.pairs.size, out)
                // Unlike plain maps, keys of a MapVal keep their own MsgPackValue type and are not
                // converted to strings.
                value.pairs.forEach { (k, v) ->
                    packMsgPackValue(k, out)
                    packMsgPackValue(v, out)
                }
            }
        }
    }

    private fun packInt(i: Long, out: Buffer) {
        // Non-negative values use the unsigned forms, e.g. 200 becomes 0xcc 0xc8 and 70000 becomes
        // 0xce plus four bytes; values above 0xffffffff fall to the signed int64 prefix 0xd3,
        // which still holds them because they fit in a Long.
        if (i >= 0) {
            when {
                i < 0x80 -> out.writeByte(i.toInt())
                i <= 0xff -> {
                    out.writeByte(0xcc)
                    out.writeByte(i.toInt())
                }
                i <= 0xffff -> {
                    out.writeByte(0xcd)
                    out.writeShort(i.toInt())
                }
                i <= 0xffffffffL -> {
                    out.writeByte(0xce)
                    out.writeInt(i.toInt())
                }
                else -> {
                    out.writeByte(0xd3)
                    out.writeLong(i)
                }
            }
        } else {
            when {
                // A negative fixint keeps just the low byte, so -5 becomes the single byte 0xfb,
                // while -100 needs 0xd0 then 0x9c.
                i >= -32 -> out.writeByte(i.toInt() and 0xff)
                i >= -128 -> {
                    out.writeByte(0xd0)
                    out.writeByte(i.toInt() and 0xff)
                }
                i >= -32768 -> {
                    out.writeByte(0xd1)
                    out.writeShort(i.toInt() and 0xffff)
                }
                i >= -2147483648L -> {
                    out.writeByte(0xd2)
                    out.writeInt(i.toInt())
                }
                else -> {
                    out.writeByte(0xd3)
                    out.writeLong(i)
                }
            }
        }
    }

    private fun packString(s: String, out: Buffer) {
        // Lengths are counted in UTF-8 bytes, not characters: "é" encodes to two bytes and gets
        // the fixstr prefix 0xa2.
        val data = s.toByteArray(Charsets.UTF_8)
        when {
            data.size < 32 -> out.writeByte(0xa0 or data.size)
            data.size < 256 -> {
                out.writeByte(0xd9)
                out.writeByte(data.size)
            }
            data.size < 65536 -> {
                out.writeByte(0xda)
                out.writeShort(data.size)
            }
            else -> {
                out.writeByte(0xdb)
                out.writeInt(data.size)
            }
        }
        out.write(data)
    }

    private fun packBinary(d: ByteArray, out: Buffer) {
        when {
            // Binary has no fixed-size short form, so even an empty array takes the two bytes 0xc4
            // 0x00.
            d.size < 256 -> {
                out.writeByte(0xc4)
                out.writeByte(d.size)
            }
            d.size < 65536 -> {
                out.writeByte(0xc5)
                out.writeShort(d.size)
            }
            else -> {
                out.writeByte(0xc6)
                out.writeInt(d.size)
            }
        }
        out.write(d)
    }

    private fun packArrayHeader(count: Int, out: Buffer) {
        when {
            // Counts below 16 fold into the prefix byte, so three elements give 0x93.
            count < 16 -> out.writeByte(0x90 or count)
            count < 65536 -> {
                out.writeByte(0xdc)
                out.writeShort(count)
            }
            else -> {
                out.writeByte(0xdd)
                out.writeInt(count)
            }
        }
    }

    private fun packMapHeader(count: Int, out: Buffer) {
        when {
            // The count is the number of key-value pairs, so a map of three entries begins with
            // 0x83.
            count < 16 -> out.writeByte(0x80 or count)
            count < 65536 -> {
                out.writeByte(0xde)
                out.writeShort(count)
            }
            else -> {
                out.writeByte(0xdf)
                out.writeInt(count)
            }
        }
    }
}
