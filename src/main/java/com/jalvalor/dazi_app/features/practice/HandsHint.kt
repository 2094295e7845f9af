/*
 * Draws the finger hint for the highlighted keys as a translucent layer of hand images over a box
 * of the given size. It first builds a list of code and Position pairs from HandsData, filtered
 * through allowed against the HandSelect choice. It then places each image by turning its
 * percentage position into dp offsets.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Floating hand overlay. Given one or two active key codes, show the
 * corresponding hand SVG(s), honoring select.
 */
@Composable
fun HandsOverlay(
    activeCodes: List<String>,
    select: HandSelect = HandSelect.BOTH,
    width: Dp,
    height: Dp,
    ratioH: Float,
) {
    // Scales a 180 dp hand by ratioH, with a 150 dp minimum. For example, ratioH 1.2 gives 216 dp,
    // and ratioH 0.5 gives 150 dp.
    val handSize = (180f * ratioH).coerceAtLeast(150f).dp

    val rendered = buildList {
        // Only one or two codes produce hands. An empty list, or three or more codes, leaves the
        // box empty.
        when (activeCodes.size) {
            1 -> {
                val code = activeCodes[0]
                val pos = HandsData.positions[code]
                if (allowed(code, select) && pos != null) {
                    // A single key also shows the other hand.
                    val side = KeyboardKeys.byCode[code]?.side ?: KeySide.LEFT
                    val hand = if (side == KeySide.LEFT) "Right" else "Left"
                    HandsData.positions[hand]?.let { add(hand to it) }
                    add(code to pos)
                }
            }
            2 -> activeCodes.forEach { code ->
                val pos = HandsData.positions[code]
                if (allowed(code, select) && pos != null) add(code to pos)
            }
        }
    }

    Box(
        modifier = Modifier.size(width, height).alpha(0.9f),
        contentAlignment = Alignment.TopStart,
    ) {
        rendered.forEach { (code, pos) ->
            val left = if (pos.fromRight)
                // For example, width 400, x 8 and a 150 dp hand give 400 − 32 − 150 = 218 dp from
                // the left.
                width.value - (pos.x / 100f * width.value) - handSize.value
            else pos.x / 100f * width.value

            PracticeImage(
                url = HandsData.svgUrl(code),
                modifier = Modifier
                    .offset(x = left.dp, y = (pos.top / 100f * height.value).dp)
                    .size(handSize),
            )
        }
    }
}

private fun allowed(code: String, select: HandSelect): Boolean {
    // A code not found in KeyboardKeys passes for every selection.
    val side = KeyboardKeys.byCode[code]?.side ?: return true
    return when (select) {
        HandSelect.BOTH -> true
        HandSelect.LEFT -> side == KeySide.LEFT
        HandSelect.RIGHT -> side == KeySide.RIGHT
    }
}
