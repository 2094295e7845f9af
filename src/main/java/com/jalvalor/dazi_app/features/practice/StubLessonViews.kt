/*
 * Shows a placeholder message centered in all the available space, with an optional smaller,
 * dimmer subtitle underneath it.
 */
package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvalor.dazi_app.core.design.DZ

/**
 * Private, so only code in this file can call it; the subtitle defaults to empty, which hides the
 * second line.
 */
@Composable
private fun LessonStub(
    text: String,
    subtitle: String = "",
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text, color = DZ.text02, fontSize = 16.sp)
            // An empty subtitle emits nothing, so the column holds a single text and the 8 dp
            // spacing never shows; a blank but non-empty string still renders.
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    color = DZ.text03,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 24.dp),
                )
            }
        }
    }
}
