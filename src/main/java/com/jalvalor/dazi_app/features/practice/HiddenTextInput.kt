package com.jalvalor.dazi_app.features.practice

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * HiddenTextInput — a hidden input field.
 *
 * A near-invisible 1-dp basic text field with alpha 0.02 keeps a real keyboard connection
 * but the field never appears in the UI. Callers observe text changes via [onChange] and
 * render their own mirror of the text.
 *
 * Composition: [onChange] only fires for committed text. IME composition updates are
 * suppressed so partial words are never forwarded.
 *
 * Backspace on empty: [onEmptyBackspace] fires when the user presses backspace with an
 * already-empty field.
 */
@Composable
fun HiddenTextInput(
    text: String,
    focused: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit,
    onImeAction: () -> Unit = {},
    onEmptyBackspace: (() -> Unit)? = null,
    resetSignal: Int = 0,
) {
    // Remembered so the same requester stays attached across recompositions.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Owns the full TextFieldValue (including IME composition) so we can suppress
    // intermediate states. External `text` changes (set externally) are synced in below.
    var fieldValue by remember { mutableStateOf(TextFieldValue(text)) }

    // Use updated refs so keyboard action lambdas never go stale.
    val currentOnChange by rememberUpdatedState(onChange)
    val currentOnImeAction by rememberUpdatedState(onImeAction)
    val currentOnEmptyBackspace by rememberUpdatedState(onEmptyBackspace)

    // Keep the field in sync when the external text is cleared or replaced (e.g. on clear).
    LaunchedEffect(text) {
        // Skips the sync while the IME is composing, so an outside text change never wipes a
        // half-typed word; any difference is applied once composition ends and `text` changes
        // again.
        if (fieldValue.composition == null && fieldValue.text != text) {
            // The cursor goes to the end of the new text, e.g. "abc" puts it at offset 3, so
            // typing continues after it.
            fieldValue = TextFieldValue(text, selection = TextRange(text.length))
        }
    }

    // Full reset: bump resetSignal to wipe composition + cursor position too.
    LaunchedEffect(resetSignal) {
        // The initial 0 does nothing on first composition. Every later change rewrites the field
        // even mid-composition or when the text is equal, which the text sync above never does.
        if (resetSignal > 0) {
            fieldValue = TextFieldValue(text, selection = TextRange(text.length))
        }
    }

    // Request focus and show keyboard when focused=true; dismiss when false.
    // A failing focus request is ignored.
    LaunchedEffect(focused) {
        // Runs only when `focused` changes value, so recomposing with true again does not refocus.
        if (focused) {
            try {
                // If requestFocus throws, show() is skipped as well and the error is dropped.
                focusRequester.requestFocus()
                keyboardController?.show()
            } catch (e: Exception) {
            }
        } else {
            // Also runs on first composition when `focused` starts false.
            keyboardController?.hide()
        }
    }

    BasicTextField(
        value = fieldValue,
        onValueChange = { newValue ->
            val previousText = fieldValue.text
            fieldValue = newValue
            // Suppress intermediate composition states — only forward committed text.
            if (newValue.composition != null) return@BasicTextField
            // Nothing to forward when the field was already empty before and still empty now.
            if (previousText.isEmpty() && newValue.text.isEmpty()) return@BasicTextField
            currentOnChange(newValue.text)
        },
        modifier = modifier
            .size(1.dp)
            .alpha(0.02f)
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { keyEvent ->
                // Backspace on an empty field: notify the caller and let the event propagate.
                if (
                    keyEvent.type == KeyEventType.KeyDown &&
                    keyEvent.key == Key.Backspace &&
                    fieldValue.text.isEmpty()
                ) {
                    // Checks the text before the key is handled, so a backspace that deletes the
                    // last character does not also fire this.
                    currentOnEmptyBackspace?.invoke()
                }
                // Returning false lets the field still receive the backspace, which is a no-op on
                // empty text.
                false
            },
        textStyle = TextStyle(color = Color.Transparent, fontSize = 22.sp),
        cursorBrush = SolidColor(Color.Transparent),
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(
            // The Done, Go, Next, Search and Send IME actions all call onImeAction.
            onDone = { currentOnImeAction() },
            onGo = { currentOnImeAction() },
            onNext = { currentOnImeAction() },
            onSearch = { currentOnImeAction() },
            onSend = { currentOnImeAction() },
        ),
    )
}
