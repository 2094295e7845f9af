/*
 * Holds entries by string key, plus a separate integer-index-to-key table.
 */
package com.jalvalor.dazi_app.features.pk

class ColyseusSchemaMap(val child: ColyseusChildType) {
    val indexToKey = mutableMapOf<Int, String>()
    val entries = mutableMapOf<String, ColyseusSchemaSlot>()
}
