/*
 * Renders one typing-practice stage with three parts: a centered row of character boxes for the
 * model's current row, a keyboard that highlights the model's active codes, and a bottom bar
 * holding a previous-step button. PracticeStageView reads all of its state from the model. It
 * passes each box its own index, the model's cursor position and an error counter. PracticeCharBox
 * works out its color, lift, scale and shake from those values alone, and it shakes once each time
 * the counter changes while it is the current box.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.core.design.DZ
import kotlin.math.PI
import kotlin.math.sin

@Composable
fun PracticeStageView(model: PracticeStageModel) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(12.dp))

        // Row of char boxes.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 80.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each box compares its index with indexInRow. Boxes left of the cursor draw as done
            // and the box equal to it draws as current. If indexInRow is past the end of the row,
            // no box is current.
            model.currentRow.forEachIndexed { idx, ch ->
                PracticeCharBox(
                    char = ch,
                    index = idx,
                    indexInRow = model.indexInRow,
                    errorPulse = model.errorPulse
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        KeyboardView(model.activeCodes, selectHand = HandSelect.BOTH)

        // This weighted spacer takes the leftover height of the column, which pushes the button
        // bar to the bottom.
        Spacer(Modifier.weight(1f))

        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            verticalAlignment = Alignment.Top
        ) {
            StageNavButton("上一步", false, Modifier.weight(1f)) { model.goPrevItem() }
            // The equally weighted spacer keeps the right half of the bar empty, so the button
            // fills only the left half, less the 15dp gap.
            Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
private fun PracticeCharBox(
    char: Char,
    index: Int,
    indexInRow: Int,
    errorPulse: Int
) {
    val isBefore = index < indexInRow
    val isCurrent = index == indexInRow

    // The current box grows to 110% over a 200ms tween, and it shrinks back when the cursor moves
    // on.
    val targetScale = if (isCurrent) 1.1f else 1f
    val shakeTarget = remember { mutableStateOf(0f) }

    // Each new error pulse moves the shake target to the next whole number,
    // so the sine offset swings and settles back at rest.
    LaunchedEffect(errorPulse) {
        // The effect runs again whenever errorPulse changes, including on first composition. The
        // checks make only the current box react, and a pulse of 0 is ignored, so no box shakes
        // when it first appears.
        if (isCurrent) {
            if (errorPulse > 0) {
                shakeTarget.value += 1f
            }
        }
    }

    val boxScale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = tween(200),
        label = "boxScale"
    )

    val boxShake by animateFloatAsState(
        targetValue = shakeTarget.value,
        animationSpec = tween(350),
        label = "boxShake"
    )

    val bg = if (isBefore) PUI.green3
                      else if (isCurrent) PUI.blueActive
                      else Color.Black.copy(alpha = 0.02f)

    // A null color means no border, and the then() below adds the border only when a color is
    // present.
    val borderColor = if (isCurrent) PUI.blueBorder else null

    // Negative Y moves a box up, so the current box rises 2dp and finished boxes sit 1dp lower.
    val liftY = if (isCurrent) (-2).dp else if (isBefore) 1.dp else 0.dp

    Box(
        modifier = Modifier
            .graphicsLayer {
                scaleX = boxScale
                scaleY = boxScale
                translationY = liftY.toPx()
                // While the target animates from n to n+1, sin(x·6π) goes through three full
                // swings of ±3dp and ends at zero, because 6π is a whole number of periods. For
                // example, at x = n+1/12 the offset is 3dp to the right.
                translationX = 3.dp.toPx() * sin(boxShake * PI.toFloat() * 6f)
            }
            .size(56.dp)
            .background(bg, RoundedCornerShape(8.dp))
            .then(
                if (borderColor != null) Modifier.border(2.dp, borderColor, RoundedCornerShape(8.dp))
                else Modifier
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            if (char == ' ') "\u00A0" else char.toString(),
            color = DZ.text02,
            fontSize = 28.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = monoFont
        )
    }
}
