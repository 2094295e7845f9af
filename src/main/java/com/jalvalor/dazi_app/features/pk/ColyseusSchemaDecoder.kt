/*
 * Decodes Colyseus schema state into a graph of schema instances, maps and arrays, then reads that
 * graph out as a PKRoomState. handshake describes the reflection message with built-in types at
 * ids -1, -2 and -3, runs the same opcode decoder over it, and turns the result into typeDefs and
 * rootTypeId. Every container lives in refs under its ref id, and slots hold ref ids instead of
 * objects, with ref 0 as the root. handshake has to succeed before decodeFullState, which throws
 * otherwise. decodeFullState resets the graph, decodePatch then changes it in place, and
 * snapshotRoomState returns null until a handshake has completed.
 */
package com.jalvalor.dazi_app.features.pk

/**
 * Colyseus Schema 反射 + 操作码状态解码器。
 *
 * 使用方式：先 [handshake] 读取类型反射 → 再 [decodeFullState] → 之后每个
 * patch 调 [decodePatch]，最后用 [snapshotRoomState] 取出 [PKRoomState]。
 */
internal class ColyseusSchemaDecoder {
    /**
     * ADD (128) and DELETE (64) are bit flags in the high bits of an operation byte, so
     * DELETE_AND_ADD is 192. CLEAR is compared against the whole byte, and SWITCH_TO_STRUCTURE
     * (255) is peeked before the current container is dispatched.
     */
    private object Op {
        const val ADD = 128
        const val CLEAR = 10
        const val DELETE = 64
        const val DELETE_AND_ADD = DELETE or ADD
        const val SWITCH_TO_STRUCTURE = 0xFF
    }

    /**
     * Maps a type id to its reflected fields. handshake replaces the whole map, first with the
     * bootstrap types and then with the server's types.
     */
    private var typeDefs: MutableMap<Int, ColyseusReflectedType> = mutableMapOf()
    private var rootTypeId: Int? = null
    /**
     * Maps a ref id to a ColyseusSchemaInstance, ColyseusSchemaMap or ColyseusSchemaArray. Entries
     * are added by readSlot the first time an id appears.
     */
    private var refs: MutableMap<Int, Any> = mutableMapOf()
    /**
     * Becomes true only if the v3 or the v2 parse returns. If the v2 retry also throws, the
     * exception propagates and the flag stays unchanged.
     */
    var handshakeCompleted: Boolean = false
        private set

    /**
     * 解析握手消息中的类型反射：先按 v3 解析，失败退回 v2。
     */
    fun handshake(bytes: ByteArray) {
        // Any exception from the v3 attempt triggers the v2 retry. The retry reassigns typeDefs
        // and refs, so state left half-built by the v3 attempt is thrown away.
        try {
            handshake(bytes, true)
        } catch (e: Exception) {
            handshake(bytes, false)
        }
        handshakeCompleted = true
    }

    private fun handshake(bytes: ByteArray, v3: Boolean) {
        // Bootstrap schema for the reflection message. Type -1 holds the types array and rootType,
        // -2 describes one type, and -3 describes one field. v3 puts extendsId at index 1, which
        // moves fields to index 2.
        val reflectionDef = ColyseusReflectedType(-1)
        reflectionDef.fields[0] = ColyseusReflectedField("types", "array", -2)
        reflectionDef.fields[1] = ColyseusReflectedField("rootType", "number", 0)
        val typeDef = ColyseusReflectedType(-2)
        if (v3) {
            typeDef.fields[0] = ColyseusReflectedField("id", "number", 0)
            typeDef.fields[1] = ColyseusReflectedField("extendsId", "number", 0)
            typeDef.fields[2] = ColyseusReflectedField("fields", "array", -3)
        } else {
            typeDef.fields[0] = ColyseusReflectedField("id", "number", 0)
            typeDef.fields[1] = ColyseusReflectedField("fields", "array", -3)
        }
        val fieldDef = ColyseusReflectedType(-3)
        fieldDef.fields[0] = ColyseusReflectedField("name", "string", 0)
        fieldDef.fields[1] = ColyseusReflectedField("type", "string", 0)
        fieldDef.fields[2] = ColyseusReflectedField("referencedType", "number", 0)

        // Installs the bootstrap types so that decode can resolve the field indexes of the
        // reflection message itself.
        typeDefs = mutableMapOf(-1 to reflectionDef, -2 to typeDef, -3 to fieldDef)
        refs = mutableMapOf(0 to ColyseusSchemaInstance(reflectionDef))

        val reader = ColyseusByteReader(bytes)
        decode(reader)

        val obj = refs[0] as? ColyseusSchemaInstance ?: throw ColyseusDecodeException("bad reflection")
        val typesId = obj.refIdAt(0) ?: throw ColyseusDecodeException("bad reflection")
        val types = refs[typesId] as? ColyseusSchemaArray ?: throw ColyseusDecodeException("bad reflection")
        val finalTypes = mutableMapOf<Int, ColyseusReflectedType>()
        var parsedRootTypeId: Int? = null
        val fieldsTagIndex = if (v3) 2 else 1
        // Types are visited in ascending array index, so the type at the lowest index becomes the
        // fallback root. A later type with the same id overwrites an earlier one in finalTypes.
        for (index in types.entries.keys.sorted()) {
            val ref = types.entries[index] as? ColyseusSchemaSlot.Ref ?: continue
            val currentObj = refs[ref.refId] as? ColyseusSchemaInstance ?: continue
            val typeId = currentObj.primitiveAt(0)?.intValue ?: 0
            val currentType = ColyseusReflectedType(typeId)
            val currentFields = currentObj.refIdAt(fieldsTagIndex)
                ?.let { refs[it] as? ColyseusSchemaArray }
            currentFields?.let { fields ->
                for (fieldIndex in fields.entries.keys.sorted()) {
                    val ref = fields.entries[fieldIndex] as? ColyseusSchemaSlot.Ref ?: continue
                    val fieldObj = refs[ref.refId] as? ColyseusSchemaInstance ?: continue
                    val name = fieldObj.primitiveAt(0)?.stringValue ?: ""
                    val type = fieldObj.primitiveAt(1)?.stringValue ?: ""
                    val referencedType = fieldObj.primitiveAt(2)?.intValue ?: 0
                    // The field's key is its position in the fields array, and this is the index
                    // that the low bits of a schema operation refer to.
                    currentType.fields[fieldIndex] = ColyseusReflectedField(name, type, referencedType)
                }
            }
            finalTypes[typeId] = currentType
            if (parsedRootTypeId == null) parsedRootTypeId = typeId
        }
        if (finalTypes.isEmpty()) throw ColyseusDecodeException("bad reflection")
        // An explicit rootType wins, otherwise the first type read is used.
        val root = obj.primitiveAt(1)?.intValue ?: parsedRootTypeId ?: 0
        typeDefs = finalTypes
        rootTypeId = root
        // If root is not a key in finalTypes, the root instance gets a null type, and the first
        // field operation on it throws unknown field.
        refs = mutableMapOf(0 to ColyseusSchemaInstance(finalTypes[root]))
    }

    /** 用 [handshake] 建立的 rootType 重置状态，并解码完整状态。 */
    fun decodeFullState(bytes: ByteArray) {
        val root = rootTypeId ?: throw ColyseusDecodeException("bad reflection")
        // Every ref from earlier decodes is discarded, so the full state is rebuilt from a fresh
        // root.
        refs = mutableMapOf(0 to ColyseusSchemaInstance(typeDefs[root]))
        decode(ColyseusByteReader(bytes))
    }

    /** 解码一段增量补丁操作码流。 */
    fun decodePatch(bytes: ByteArray) {
        // Patches reuse the existing refs, so ref ids created by the full state or by earlier
        // patches can still be addressed.
        decode(ColyseusByteReader(bytes))
    }

    /**
     * 通用操作码状态机：逐条读取操作并应用到当前 ref 指向的 Schema/Map/Array，
     * 遇到 `SWITCH_TO_STRUCTURE` 时切换当前 ref。
     */
    private fun decode(reader: ColyseusByteReader) {
        // Each stream starts at the root until a switch opcode selects another ref.
        var currentRefId = 0
        fun currentObject(): Any? = refs[currentRefId]
        while (reader.hasMore) {
            // The switch byte is followed by a ref id. That ref must already exist, created when
            // an earlier readSlot read its id, otherwise decoding throws.
            if (reader.peek() == Op.SWITCH_TO_STRUCTURE) {
                reader.byte()
                currentRefId = reader.numberInt()
                refs[currentRefId] ?: throw ColyseusDecodeException("unknown ref: $currentRefId")
                continue
            }

            when (val currentObj = currentObject()) {
                is ColyseusSchemaInstance -> {
                    // 高 2 位为操作，低位为字段下标
                    val operation = reader.byte(); val opHigh = operation shr 6
                    val op = opHigh shl 6; val fieldIndex = if (op != 0) operation % op else operation
                    val field = currentObj.typeDef?.fields?.get(fieldIndex)
                        ?: throw ColyseusDecodeException("unknown field: $fieldIndex")
                    // A pure DELETE reads no value. DELETE_AND_ADD removes the value and then
                    // falls through to read the new one.
                    if (op and Op.DELETE != 0) {
                        currentObj.values.remove(fieldIndex)
                        if (op == Op.DELETE) continue
                    }

                    // Op 0 (plain replace) and ADD also end here, and both read a value of the
                    // field's declared type.
                    currentObj.values[fieldIndex] = readSlot(field.type, field.referencedType, reader)
                }

                is ColyseusSchemaMap -> {
                    val operation = reader.byte()
                    // The mask keeps only bits 6 and 7 of the operation byte.
                    val op = operation and Op.DELETE_AND_ADD
                    // CLEAR must equal the whole byte. It empties both the entries and the
                    // index-to-key table, and no index follows it.
                    val dynIndex = if (operation == Op.CLEAR) {
                        currentObj.entries.clear(); currentObj.indexToKey.clear(); continue
                    } else reader.numberInt()

                    // Only ADD carries the key string, which is read after the index and
                    // remembered for that index. Other operations look the key up by index and
                    // throw if the index was never added.
                    val key = if (op and Op.ADD != 0) {
                        val str = reader.string(); currentObj.indexToKey[dynIndex] = str; str
                    } else currentObj.indexToKey[dynIndex]
                        ?: throw ColyseusDecodeException("unknown map index: $dynIndex")
                    if (op and Op.DELETE != 0) {
                        currentObj.entries.remove(key)
                        // Only an exact DELETE forgets the index mapping. DELETE_AND_ADD keeps the
                        // mapping and overwrites the value.
                        if (operation == Op.DELETE) {
                            currentObj.indexToKey.remove(dynIndex)
                            continue
                        }
                    }

                    currentObj.entries[key] = readSlot(currentObj.child, reader)
                }

                is ColyseusSchemaArray -> {
                    val operation = reader.byte()
                    // Array entries are keyed by the index read from the stream, so deleting an
                    // entry leaves a gap and shifts nothing.
                    if (operation == Op.CLEAR) {
                        currentObj.entries.clear()
                        continue
                    }
                    val arrIndex = reader.numberInt()
                    if (operation and Op.DELETE != 0) {
                        currentObj.entries.remove(arrIndex)
                        if (operation == Op.DELETE) continue
                    }

                    currentObj.entries[arrIndex] = readSlot(currentObj.child, reader)
                }

                else -> throw ColyseusDecodeException("unknown current ref")
            }
        }
    }

    /** 根据字段声明读取槽位：`ref` → 子对象 ref；`map`/`array` → 子容器 ref；其他 → 基本类型值。 */
    private fun readSlot(fieldType: String, referencedType: Int, reader: ColyseusByteReader): ColyseusSchemaSlot {
        // An object is created only for an unseen ref id. A patch that repeats an existing id
        // keeps that object's contents. typeDefs may have no entry for referencedType, and the
        // instance then has a null type.
        if (fieldType == "ref") {
            val refId = reader.numberInt()
            if (refs[refId] == null) {
                val typeDef = typeDefs[referencedType]
                refs[refId] = ColyseusSchemaInstance(typeDef)
            }
            return ColyseusSchemaSlot.Ref(refId)
        }
        // A declaration such as "map:string" gives the map primitive string children. A bare "map"
        // gives it schema children of referencedType.
        if (fieldType == "map" || fieldType.startsWith("map:")) {
            val refId = reader.numberInt()
            if (refs[refId] == null) refs[refId] = ColyseusSchemaMap(childType(fieldType, referencedType))
            return ColyseusSchemaSlot.Ref(refId)
        }
        if (fieldType == "array" || fieldType.startsWith("array:")) {
            val refId = reader.numberInt()
            if (refs[refId] == null) refs[refId] = ColyseusSchemaArray(childType(fieldType, referencedType))
            return ColyseusSchemaSlot.Ref(refId)
        }
        // Any other declared type is read inline as a primitive.
        return ColyseusSchemaSlot.Primitive(readPrimitive(fieldType, reader))
    }

    /** 根据 [ColyseusChildType] 读取（子对象引用 / 子元素）。 */
    private fun readSlot(child: ColyseusChildType, reader: ColyseusByteReader): ColyseusSchemaSlot {
        // Primitive children are read inline. Schema children are stored as a ref id and created
        // on first sight, as for ref fields.
        return when (child) {
            is ColyseusChildType.Primitive -> ColyseusSchemaSlot.Primitive(readPrimitive(child.type, reader))
            is ColyseusChildType.Schema -> {
                val refId = reader.numberInt()
                if (refs[refId] == null) refs[refId] = ColyseusSchemaInstance(typeDefs[child.typeId])
                ColyseusSchemaSlot.Ref(refId)
            }
        }
    }

    /**
     * For example, "array:number" gives Primitive("number"), while "array" gives
     * Schema(referencedType).
     */
    private fun childType(fieldType: String, referencedType: Int): ColyseusChildType {
        val index = fieldType.indexOf(':')
        return if (index >= 0) ColyseusChildType.Primitive(fieldType.substring(index + 1))
        else ColyseusChildType.Schema(referencedType)
    }

    /**
     * 基本字段类型的读取。
     *
     * - `float32` 用 `Float.fromBits`，`float64` 用 `Double.fromBits`；
     * - `int8/int16/int32` 按有符号转换，`uint8/16/32` 保持无符号值。
     */
    private fun readPrimitive(type: String, reader: ColyseusByteReader): MsgPackValue {
        // Signed types are read unsigned and then narrowed. A byte 0xFF for int8 becomes -1, and
        // 0xFFFF for int16 also becomes -1. Unknown type names throw.
        return when (type) {
            "string" -> MsgPackValue.Str(reader.string())
            "number" -> MsgPackValue.Real(reader.number())
            "boolean" -> MsgPackValue.Bool(reader.boolean())
            "int8" -> MsgPackValue.Integer(reader.byte().toByte().toLong())
            "uint8" -> MsgPackValue.UInteger(reader.byte().toLong())
            "int16" -> MsgPackValue.Integer(reader.uint16LE().toShort().toLong())
            "uint16" -> MsgPackValue.UInteger(reader.uint16LE().toLong())
            "int32" -> MsgPackValue.Integer(reader.uint32LE().toInt().toLong())
            "uint32" -> MsgPackValue.UInteger(reader.uint32LE())
            "float32" -> MsgPackValue.Real(Float.fromBits(reader.uint32LE().toInt()).toDouble())
            "int64" -> MsgPackValue.Integer(reader.uint64LE())
            "uint64" -> MsgPackValue.UInteger(reader.uint64LE())
            "float64" -> MsgPackValue.Real(Double.fromBits(reader.uint64LE()))
            else -> throw ColyseusDecodeException("bad primitive type: $type")
        }
    }

    /** 从当前 Schema 树抽出 [PKRoomState]。 */
    fun snapshotRoomState(): PKRoomState? {
        // Returns null before a successful handshake, or when ref 0 is not a schema instance.
        if (!handshakeCompleted) return null
        val root = refs[0] as? ColyseusSchemaInstance ?: return null
        // Players are keyed by the map key from the stream, not by userId.
        val players = mutableMapOf<String, PKPlayerState>()
        (root.slot("players") as? ColyseusSchemaSlot.Ref)?.let { ref ->
            (refs[ref.refId] as? ColyseusSchemaMap)?.entries?.forEach { (key, value) ->
                val playerRef = value as? ColyseusSchemaSlot.Ref ?: return@forEach
                val player = refs[playerRef.refId] as? ColyseusSchemaInstance ?: return@forEach
                // Fields are looked up by reflected name, and a missing field falls back to 0, an
                // empty string or 0.0.
                players[key] = PKPlayerState(
                    userId = player.primitive("userId")?.intValue ?: 0,
                    name = player.primitive("name")?.stringValue ?: "",
                    avatar = player.primitive("avatar")?.stringValue ?: "",
                    isAdmin = player.primitive("isAdmin")?.intValue ?: 0,
                    rank = player.primitive("rank")?.intValue ?: 0,
                    progress = player.primitive("progress")?.doubleValue ?: 0.0,
                    startTime = player.primitive("startTime")?.doubleValue ?: 0.0,
                    finishTime = player.primitive("finishTime")?.doubleValue ?: 0.0,
                    speed = player.primitive("speed")?.doubleValue ?: 0.0,
                    duration = player.primitive("duration")?.doubleValue ?: 0.0,
                    winCount = player.primitive("winCount")?.intValue ?: 0,
                )
            }
        }
        // Root fields use the same name lookup and fallbacks, so a state that has not been decoded
        // yields a room filled with defaults.
        return PKRoomState(
            roomId = root.primitive("roomId")?.stringValue ?: "",
            contestId = root.primitive("contestId")?.intValue ?: 0,
            ownerId = root.primitive("ownerId")?.intValue ?: 0,
            contestType = root.primitive("contestType")?.intValue ?: 0,
            maxPlayers = root.primitive("maxPlayers")?.intValue ?: 0,
            lessonCount = root.primitive("lessonCount")?.intValue ?: 0,
            lessonList = root.primitive("lessonList")?.stringValue ?: "",
            roomStatus = root.primitive("roomStatus")?.intValue ?: 0,
            inviteCode = root.primitive("inviteCode")?.stringValue ?: "",
            maxDuration = root.primitive("maxDuration")?.doubleValue ?: 0.0,
            players = players,
        )
    }
}
