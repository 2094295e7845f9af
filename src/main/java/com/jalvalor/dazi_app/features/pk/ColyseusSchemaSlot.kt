/*
 * A decoded value: either a msgpack primitive or an integer ref id.
 */
package com.jalvalor.dazi_app.features.pk

sealed class ColyseusSchemaSlot {
    data class Primitive(val value: MsgPackValue) : ColyseusSchemaSlot()
    data class Ref(val refId: Int) : ColyseusSchemaSlot()
}
