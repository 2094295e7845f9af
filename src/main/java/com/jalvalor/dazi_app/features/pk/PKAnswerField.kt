/*
 * A single-line, centred answer field that keeps its own TextFieldValue (text plus cursor and IME
 * composition) and reports committed text to the caller through onTextChange. The caller's text
 * comes in through a sync effect that waits while the input method is composing. Typed text goes
 * out only once composition has ended. A second effect ties focus and the soft keyboard to the
 * focused flag. The IME action key calls onSubmit, shown as Done or Next depending on done.
 */
package com.jalvalor.dazi_app.features.pk

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.jalvalor.dazi_app.core.design.hexColor

@Composable
fun PKAnswerField(
    text: String,
    onTextChange: (String) -> Unit,
    color: Color,
    done: Boolean,
    focused: Boolean,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local state is needed because a plain String would lose the selection and the IME
    // composition range between recompositions.
    var fieldValue by remember { mutableStateOf(TextFieldValue(text)) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Sync external text into the field unless the IME is still composing. Keyed on the field's text
    // too: a caller that takes a typed word and clears it at once leaves text unchanged ("" -> "").
    LaunchedEffect(text, fieldValue.text) {
        // Skipping while composition is non-null keeps a half-typed syllable from being
        // overwritten by the caller's older text.
        if (fieldValue.composition == null && fieldValue.text != text) {
            // The cursor goes to the end, so a caller text of "cat" yields selection TextRange(3).
            fieldValue = TextFieldValue(
                text = text,
                selection = TextRange(text.length),
            )
        }
    }

    // Runs again on every change of focused. If no keyboard controller is available, only focus
    // moves.
    LaunchedEffect(focused) {
        if (focused) {
            focusRequester.requestFocus()
            keyboard?.show()
        } else {
            keyboard?.hide()
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Both IME actions call onSubmit, so done changes only the key label the keyboard shows.
        BasicTextField(
            value = fieldValue,
            onValueChange = { value ->
                fieldValue = value
                if (value.composition == null && value.text != text) {
                    // Only committed text that differs from the caller's is reported, so composing
                    // strings and echoes of the current value are never sent back.
                    onTextChange(value.text)
                }
            },
            singleLine = true,
            cursorBrush = SolidColor("#3B82F6".hexColor()),
            textStyle = TextStyle(
                color = color,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            ),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrect = false,
                imeAction = if (done) ImeAction.Done else ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(
                onDone = { onSubmit() },
                onNext = { onSubmit() },
            ),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
        )
    }
}
