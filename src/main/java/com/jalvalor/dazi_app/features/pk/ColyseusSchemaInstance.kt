package com.jalvalor.dazi_app.features.pk

class ColyseusSchemaInstance(val typeDef: ColyseusReflectedType?) {
    val values = mutableMapOf<Int, ColyseusSchemaSlot>()

    /**
     * This is a linear search. It returns null when there is no typeDef or no field with that
     * name.
     */
    fun fieldIndex(name: String): Int? = typeDef?.fields?.entries?.firstOrNull { it.value.name == name }?.key

    fun slot(name: String): ColyseusSchemaSlot? {
        val index = fieldIndex(name) ?: return null
        return values[index]
    }

    /**
     * Null when the field is unset, unknown, or holds a reference.
     */
    fun primitive(name: String): MsgPackValue? = (slot(name) as? ColyseusSchemaSlot.Primitive)?.value

    /** Ref id held at the given field index, or null if that field is not a reference. */
    fun refIdAt(index: Int): Int? = (values[index] as? ColyseusSchemaSlot.Ref)?.refId

    /**
     * Null when the field at that index is unset or holds a reference.
     */
    fun primitiveAt(index: Int): MsgPackValue? = (values[index] as? ColyseusSchemaSlot.Primitive)?.value
}
