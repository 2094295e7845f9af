package com.jalvalor.dazi_app.features.pk

/** Child type of a Colyseus schema field: a primitive type name or a schema type id. */
sealed class ColyseusChildType {
    data class Primitive(val type: String) : ColyseusChildType()
    /**
     * Because the class is sealed, a when over these two cases needs no else branch.
     */
    data class Schema(val typeId: Int) : ColyseusChildType()
}
