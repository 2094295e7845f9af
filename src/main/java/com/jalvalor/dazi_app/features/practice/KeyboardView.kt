/*
 * Draws an on-screen keyboard sized to its container's width, highlights the keys whose codes are
 * in the active list, and can lay a hands overlay over the same box. KeyboardView works out one
 * scale from the clamped width. It passes that scale to every KeyRow, which splits the row width
 * among its KeyCapView keys. Tapping a key goes through dispatchKeyTap, which maps the key code to
 * text and posts it on KeyEventBus. keyboardHeightFor repeats the same sizing math so callers can
 * reserve the height without composing the keyboard.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.core.design.hexColor
import kotlin.math.roundToInt

@Composable
fun KeyboardView(
    active: List<String> = emptyList(),
    showKeyboard: Boolean = true,
    showHand: Boolean = true,
    selectHand: HandSelect = HandSelect.BOTH,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val widthDp = maxWidth.value
        // The width, less 8, is held between 280 and 392 and divided by 350 for the scale. For a
        // 400dp container: 392, scale 1.12, key size 24.64 rounded to 25, height 5*25+4*2 = 133.
        // For 200dp: 280, scale 0.8, key size 18 raised to the floor of 20, height 108.
        val clamped = minOf(maxOf(widthDp - 8f, 280f), 392f)
        val scale = clamped / 350f
        val keySize = maxOf(20f, (22f * scale).roundToInt().toFloat())
        val gap = 2f
        // Five rows and four gaps; gap must match the Column's spacedBy(2.dp) or the rows overflow
        // or fall short of this height.
        val keyboardHeight = 5 * keySize + 4 * gap

        Box(
            Modifier
                .width(clamped.dp)
                .height(keyboardHeight.dp)
                .align(Alignment.TopCenter),
        ) {
            if (showKeyboard) {
                Column(
                    Modifier.background(hexColor("#EFEFEF")),
                    verticalArrangement =
                        androidx.compose.foundation.layout.Arrangement
                            .spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    KeyboardKeys.rows.forEach { row ->
                        KeyRow(
                            row,
                            active,
                            clamped,
                            keySize.dp,
                            fontSize =
                                maxOf(
                                    8f,
                                    (9f * scale).roundToInt().toFloat(),
                                ),
                        )
                    }
                }
            }
            if (showHand) {
                // Empty strings are filtered out here but not for the key highlight, so only the
                // overlay ignores them.
                HandsOverlay(
                    activeCodes = active.filter { it.isNotEmpty() },
                    select = selectHand,
                    width = clamped.dp,
                    height = keyboardHeight.dp,
                    ratioH = scale,
                )
            }
        }
    }
}

/**
 * Must stay in step with the math in KeyboardView, or the reserved height will not match the drawn
 * keyboard.
 */
fun keyboardHeightFor(containerWidthDp: Float): Dp {
    val clamped = minOf(maxOf(containerWidthDp - 8f, 280f), 392f)
    val scale = clamped / 350f
    val keySize = maxOf(20f, (22f * scale).roundToInt().toFloat())
    return (5 * keySize + 4 * 2f).dp
}

@Composable
private fun KeyRow(
    keys: List<KeyCap>,
    active: List<String>,
    rowWidth: Float,
    keyHeight: Dp,
    fontSize: Float,
) {
    // Each key's width is its share of fr after the gaps are removed. For keys with fr 1, 1 and 2
    // in 350dp: gaps take 4, and the remaining 346 gives 86.5, 86.5 and 173.
    val totalFr = keys.sumOf { it.fr.toDouble() }.toFloat()
    val gap = 2f
    // This value must agree with the spacedBy(2.dp) in the Row below, or the keys no longer sum to
    // rowWidth.
    val gapTotal = (keys.size - 1) * gap

    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        keys.forEach { cap ->
            val selected = active.contains(cap.code)
            val w = (rowWidth - gapTotal) * cap.fr / totalFr
            KeyCapView(cap, selected, w.dp, keyHeight, fontSize)
        }
    }
}

@Composable
private fun KeyCapView(
    cap: KeyCap,
    selected: Boolean,
    width: Dp,
    height: Dp,
    fontSize: Float,
) {
    // Both colours fade over 150 ms when the key enters or leaves the active set.
    val keyBg by animateColorAsState(
        targetValue = if (selected) hexColor("#0086D2") else Color.White,
        animationSpec = tween(150),
        label = "keyBg",
    )
    val keyFg by animateColorAsState(
        targetValue = if (selected) Color.White else hexColor("#374151"),
        animationSpec = tween(150),
        label = "keyFg",
    )
    // The Shift keys anchor their label to the lower outer corner, with a small inset from
    // hangPad; all other keys centre it.
    val hangAlign =
        when (cap.code) {
            "ShiftLeft" -> Alignment.BottomStart
            "ShiftRight" -> Alignment.BottomEnd
            else -> Alignment.Center
        }
    val hangPad =
        when (cap.code) {
            "ShiftLeft" -> Modifier.padding(start = 3.dp, bottom = 2.dp)
            "ShiftRight" -> Modifier.padding(end = 3.dp, bottom = 2.dp)
            else -> Modifier
        }

    val keyShape = RoundedCornerShape(3.dp)

    Box(
        Modifier
            .size(width, height)
            .background(keyBg, keyShape)
            .border(1.dp, hexColor(if (selected) "#0086D2" else "#D1D1D1"), keyShape)
            .scalePressClickable(scale = .95f, onClick = { dispatchKeyTap(cap) }),
        contentAlignment = hangAlign,
    ) {
        Box(hangPad, contentAlignment = Alignment.Center) {
            // When there is a sub-label it sits above the main label, and the main label is one sp
            // smaller, with a floor of 7.
            if (cap.subLabel != null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        cap.subLabel,
                        color = keyFg,
                        fontSize = fontSize.sp,
                        fontFamily = monoFont,
                        textAlign = TextAlign.Center,
                        lineHeight = (fontSize + 1f).sp,
                    )
                    Text(
                        cap.label,
                        color = keyFg,
                        fontSize = maxOf(7f, fontSize - 1f).sp,
                        fontFamily = monoFont,
                        textAlign = TextAlign.Center,
                        lineHeight = fontSize.sp,
                    )
                }
            } else {
                Text(
                    cap.label,
                    color = keyFg,
                    fontSize = fontSize.sp,
                    fontFamily = monoFont,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * The named keys send their name, except Space, which sends a space. Modifier and lock keys
 * produce null and return without dispatching. Any other key sends the first entry of keys; if
 * that list is empty, nothing is sent.
 */
private fun dispatchKeyTap(key: KeyCap) {
    val text =
        when (key.code) {
            "Backspace" -> "Backspace"
            "Space" -> " "
            "Enter" -> "Enter"
            "Tab" -> "Tab"
            "ControlLeft", "ControlRight", "MetaLeft", "MetaRight", "AltLeft", "AltRight", "CapsLock", "ShiftLeft", "ShiftRight" -> null
            else -> key.keys.firstOrNull()
        } ?: return

    KeyEventBus.dispatch(text, false)
}
