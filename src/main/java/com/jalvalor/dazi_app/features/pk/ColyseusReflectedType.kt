/*
 * Keeps reflected fields keyed by integer, in insertion order.
 */
package com.jalvalor.dazi_app.features.pk

class ColyseusReflectedType(val id: Int) {
    val fields: MutableMap<Int, ColyseusReflectedField> = LinkedHashMap()
}
