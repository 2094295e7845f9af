/*
 * Blocks a repeat of the same action string inside windowMillis; a different action always passes.
 */
package com.jalvalor.dazi_app.features.practice

/**
 * 时间窗口内相同 action 短路，防误触/手抖。
 */
class ActionDebouncer(private val windowMillis: Long = 150) {
    private var lastAction: String = ""
    private var lastTime: Long = 0L
    fun allow(action: String): Boolean {
        val now = System.currentTimeMillis()
        // Rejected calls don't refresh lastTime, so the window runs from the last accepted call,
        // not the last attempt.
        if (action == lastAction && now - lastTime < windowMillis) return false
        lastAction = action
        lastTime = now
        return true
    }
}
