/*
 * Forwards physical key events to collectors of events and returns whether the caller should
 * consume each one. The intercept flag controls both: while it is false, nothing is emitted.
 */
package com.jalvalor.dazi_app.core.ui

import android.view.KeyEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 全局硬件按键总线。
 *
 *  - [intercept] = true：物理键事件转发到 [events]，并由 [dispatch] 决定是否消费。
 *  - [intercept] = false：不转发任何事件，全部交还系统处理。
 */
object HardwareKeyBus {

    /**
     * The 64 extra slots let tryEmit buffer events for slow collectors without suspending. There
     * is no replay, so events emitted while nobody collects are not kept.
     */
    private val _events = MutableSharedFlow<KeyEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<KeyEvent> = _events.asSharedFlow()

    var intercept: Boolean = false

    /**
     * 返回值决定系统是否继续处理该事件（true=消费；false=交由系统）。
     */
    fun dispatch(event: KeyEvent): Boolean {
        if (!intercept) return false
        _events.tryEmit(event)
        return when (event.keyCode) {
            // 音量键保留系统默认行为，避免用户调音量时被吞；其它键全消费
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN
            -> false
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_POWER
            -> false  // HOME/BACK/POWER 交还系统处理
            else -> true
        }
    }
}
