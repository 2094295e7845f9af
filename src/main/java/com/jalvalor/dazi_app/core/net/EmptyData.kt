/*
 * Serializable type with no properties, so it holds no decoded data.
 */
package com.jalvalor.dazi_app.core.net

import kotlinx.serialization.Serializable

@Serializable
class EmptyData
