/*
 * Builds PK image addresses by passing file names to CDN.img.
 */
package com.jalvalor.dazi_app.features.pk

import com.jalvalor.dazi_app.core.design.CDN

object PKAssets {
    fun img(name: String): String = CDN.img(name)
    val defaultHeader: String = img("03-default-header.png")
}
