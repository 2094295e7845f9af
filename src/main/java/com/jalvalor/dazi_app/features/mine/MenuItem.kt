/*
 * Holds one menu entry: a title, an optional icon given by resource id or URL, and a click action.
 */
package com.jalvalor.dazi_app.features.mine

internal class MenuItem(
    val title: String,
    val iconRes: Int? = null,
    val iconUrl: String? = null,
    val onClick: () -> Unit
)
