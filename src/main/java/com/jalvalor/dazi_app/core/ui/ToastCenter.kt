package com.jalvalor.dazi_app.core.ui

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 单例 Toast 中心：支持加载框、提示、成功/错误图标
 */
object ToastCenter {
    enum class Icon {
        NONE,
        SUCCESS,
        ERROR,
        LOADING
    }

    data class ToastData(val message: String, val icon: Icon)

    /**
     * Every state change runs on Main, so calls from any thread take effect in the order they were
     * launched.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var hideJob: Job? = null

    private val currentState = mutableStateOf<ToastData?>(null)
    private fun setCurrent(data: ToastData?) {
        currentState.value = data
    }
    fun getCurrent() = currentState.value

    fun show(message: String, icon: Icon = Icon.NONE, durationMillis: Long = 1500) {
        scope.launch {
            // Cancel the earlier timer so it cannot clear this newer toast partway through.
            hideJob?.cancel()
            setCurrent(ToastData(message, icon))
            hideJob = scope.launch {
                delay(durationMillis)
                setCurrent(null)
            }
        }
    }

    fun success(message: String) = show(message, Icon.SUCCESS)

    /**
     * No hide timer is set here, so the loading toast stays until hideLoading, hide or another
     * show.
     */
    fun showLoading(message: String = "加载中...") {
        scope.launch {
            hideJob?.cancel()
            setCurrent(ToastData(message, Icon.LOADING))
        }
    }

    fun hideLoading() {
        scope.launch {
            // Only a loading toast is cleared, so a message shown after it keeps its own timer.
            if (getCurrent()?.icon == Icon.LOADING) setCurrent(null)
        }
    }

    fun hide() {
        scope.launch {
            hideJob?.cancel()
            setCurrent(null)
        }
    }
}
