/*
 * Immutable holder for three float measurements: aspect, bottomPad and feetDx.
 */
package com.jalvalor.dazi_app.features.practice

internal data class DuckMetrics(val aspect: Float, val bottomPad: Float, val feetDx: Float)
