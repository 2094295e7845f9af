/*
 * Outlines a bookmark tab whose top corners are rounded with a 16dp radius and whose sides curve
 * outward at the bottom over 20dp, so the outline reaches s beyond each side of the given width.
 */
package com.jalvalor.dazi_app.features.rank

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

class RankBookmarkTabShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = with(density) { 16.dp.toPx() }
        val s = with(density) { 20.dp.toPx() }
        val w = size.width
        val h = size.height

        val path = Path().apply {
            // Starts at x = -s, so the left flare lies outside the box; at density 2, s is 40px.
            moveTo(-s, h)
            quadraticBezierTo(0f, h, 0f, h - s)
            lineTo(0f, r)
            quadraticBezierTo(0f, 0f, r, 0f)
            lineTo(w - r, 0f)
            quadraticBezierTo(w, 0f, w, r)
            lineTo(w, h - s)
            quadraticBezierTo(w, h, w + s, h)
            close()
        }

        return Outline.Generic(path)
    }
}
