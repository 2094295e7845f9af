package com.jalvalor.dazi_app.features.practice

import android.view.KeyEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import com.jalvalor.dazi_app.core.ui.HardwareKeyBus
import java.util.UUID

/**
 * Hardware-key dispatcher.
 *
 * [HardwareKeyCapture] turns on [HardwareKeyBus] interception while active,
 * restores the previous interception state on dispose, and forwards every
 * hardware key event that [KeyEventBus] can map to a key name to the
 * registered handlers.
 *
 * Enter and 'r' are debounced per action in [KeyShortcutCapture].
 */
object KeyEventBus {
    private val handlers = LinkedHashMap<UUID, (String) -> Unit>()
    private var lastEvent: KeyEvent? = null

    fun register(handler: (String) -> Unit): UUID = UUID.randomUUID().also { handlers[it] = handler }

    fun unregister(id: UUID?) { handlers.remove(id) }

    /** Hands [key] to every handler in registration order; [repeat] marks an auto-repeated key. */
    fun dispatch(key: String, repeat: Boolean) {
        if (repeat) return
        handlers.values.toList().forEach { it(key) }
    }

    /**
     * One name per key press: "Backspace", "Enter", "Tab", "Space" or the typed character (shift
     * applied). Key-up, auto-repeat and an event already mapped by another active capture give null.
     */
    fun mapKeyEvent(ev: KeyEvent): String? {
        if (ev.action != KeyEvent.ACTION_DOWN || ev.repeatCount > 0 || ev === lastEvent) return null
        lastEvent = ev
        return when (ev.keyCode) {
            KeyEvent.KEYCODE_DEL -> "Backspace"
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> "Enter"
            KeyEvent.KEYCODE_TAB -> "Tab"
            KeyEvent.KEYCODE_SPACE -> "Space"
            else -> ev.unicodeChar.takeIf { it > 0 }?.let { String(Character.toChars(it)) }
        }
    }
}


@Composable
fun HardwareKeyCapture(active: Boolean = true) {
    DisposableEffect(active) {
        // Saved so that disposing a nested capture restores an outer capture's state instead of
        // forcing interception off.
        val prev = HardwareKeyBus.intercept
        if (active) HardwareKeyBus.intercept = true
        // An inactive capture never set the flag, so it must leave it alone.
        onDispose { if (active) HardwareKeyBus.intercept = prev }
    }
    LaunchedEffect(active) {
        // While inactive nothing is collected, so hardware keys are not dispatched.
        if (!active) return@LaunchedEffect
        HardwareKeyBus.events.collect { ev ->
            val mapped = KeyEventBus.mapKeyEvent(ev)
            if (mapped != null) KeyEventBus.dispatch(mapped, false)
        }
    }
}

/** Compat overload: Enter / r handlers. Prefer [KeyConsumer] when a screen
 *  needs more than these two keys. */
@Composable
fun KeyShortcutCapture(
    enabled: Boolean = true,
    retryEnabled: Boolean = false,
    hardwareCapture: Boolean = true,
    onEnter: () -> Unit,
    onRetry: (() -> Unit)? = null
) {
    if (hardwareCapture) HardwareKeyCapture(active = enabled)
    // The handler registers only once, so these holders give it the latest flags and callbacks.
    val enabledState = androidx.compose.runtime.rememberUpdatedState(enabled)
    val retryOn = androidx.compose.runtime.rememberUpdatedState(retryEnabled)
    val enter = androidx.compose.runtime.rememberUpdatedState(onEnter)
    val retry = androidx.compose.runtime.rememberUpdatedState(onRetry)
    DisposableEffect(Unit) {
        val debounce = ActionDebouncer()
        val id = KeyEventBus.register { key ->
            if (!enabledState.value) return@register
            when {
                // Enter and retry are debounced under separate keys, so one never blocks the
                // other.
                key == "Enter" -> if (debounce.allow("enter")) enter.value()
                // allow is checked last, so ignored presses never reach the retry debouncer.
                retryOn.value && (key == "r" || key == "R") && debounce.allow("retry") -> {
                    retry.value?.invoke()
                }
            }
        }
        onDispose { KeyEventBus.unregister(id) }
    }
}

/** Registers one key consumer on [KeyEventBus] for as long as it stays
 *  composed; keys are only forwarded while [enabled] is true. */
@Composable
fun KeyConsumer(enabled: Boolean = true, onKey: (String) -> Unit) {
    val currentOnKey = androidx.compose.runtime.rememberUpdatedState(onKey)
    val enabledState = androidx.compose.runtime.rememberUpdatedState(enabled)
    DisposableEffect(Unit) {
        val id = KeyEventBus.register { key -> if (enabledState.value) currentOnKey.value(key) }
        onDispose { KeyEventBus.unregister(id) }
    }
}
