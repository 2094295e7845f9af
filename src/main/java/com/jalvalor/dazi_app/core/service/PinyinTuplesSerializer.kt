/*
 * Wraps a nested string-list serializer as a delegate, reusing its descriptor and encoding while
 * adding lenient, JSON-only decoding on top.
 */
package com.jalvalor.dazi_app.core.service

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/// 拼音元组的容错解码：数组按 [[a,b]] 解码，字符串按其内容中的 JSON 解码；
/// 空串、其他结构或解码失败一律返回 null，不抛异常。
object PinyinTuplesSerializer : KSerializer<List<List<String>>?> {
    private val delegate = ListSerializer(ListSerializer(String.serializer()))
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: List<List<String>>?) {
        // Null is written as an empty array, so a round trip turns null into an empty list.
        delegate.serialize(encoder, value ?: emptyList())
    }

    override fun deserialize(decoder: Decoder): List<List<String>>? {
        // Non-JSON decoders get null without reading any input.
        val jsonDecoder = decoder as? JsonDecoder ?: return null
        val element = jsonDecoder.decodeJsonElement()
        return when (element) {
            is JsonArray -> try {
                jsonDecoder.json.decodeFromJsonElement(delegate, element)
            } catch (_: Exception) {
                null
            }
            // 空串按缺失处理
            is JsonPrimitive -> try {
                // A string such as [["a","b"]] is parsed a second time as JSON. JsonNull also
                // lands here: its content is the text null, which the non-null delegate rejects,
                // so the result is null.
                if (element.content.isEmpty()) null
                else jsonDecoder.json.decodeFromString(delegate, element.content)
            } catch (_: Exception) {
                null
            }
            else -> null
        }
    }
}
