/*
 * Holds one reflected field: its name, type and referencedType.
 */
package com.jalvalor.dazi_app.features.pk

class ColyseusReflectedField(
    val name: String,
    val type: String,
    val referencedType: Int,
)
