/*
 * Holds array entries by integer index, each a primitive value or ref.
 */
package com.jalvalor.dazi_app.features.pk

class ColyseusSchemaArray(val child: ColyseusChildType) {
    val entries = mutableMapOf<Int, ColyseusSchemaSlot>()
}
