/*
 * Builds asset URLs by appending a file name, unencoded, to one of two fixed base paths.
 */
package com.jalvalor.dazi_app.core.design

/**
 * 资源 CDN 前缀。
 */
object CDN {
    const val PREFIX = "https://assets.example/app-mp/imgs"
    const val PREFIX_HOME = "https://assets.example/app-mp/home"
    fun img(name: String) = "$PREFIX/$name"
    fun home(name: String) = "$PREFIX_HOME/$name"
}
