/*
 * Keeps one app-wide toast in Compose state and draws it centred on the screen, fading in and out.
 * Every public call only launches work on the main dispatcher, so the state is read and written on
 * the main thread. A timed toast starts hideJob to clear itself after its duration. Each new toast
 * or hide cancels that job first, so an older timer cannot clear a newer toast. ToastHost reads
 * current and renders the icon above the message.
 */
package com.jalvalor.dazi_app.core.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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

    private val scope = CoroutineScope(Dispatchers.Main)
    private var hideJob: Job? = null

    /**
     * This is Compose state, so ToastHost, which reads current, recomposes whenever the toast
     * changes or clears.
     */
    private val currentState = mutableStateOf<ToastData?>(null)
    private fun setCurrent(data: ToastData?) {
        currentState.value = data
    }
    val current: ToastData? get() = currentState.value

    /**
     * A null icon falls back to NONE. Example: show A with 1500 ms, then show B 500 ms later. A's
     * timer is cancelled, and B stays for its full 1500 ms.
     */
    fun show(message: String, icon: Icon? = Icon.NONE, durationMillis: Long = 1500) {
        scope.launch {
            hideJob?.cancel()
            setCurrent(ToastData(message, icon ?: Icon.NONE))
            hideJob = scope.launch {
                delay(durationMillis)
                setCurrent(null)
            }
        }
    }

    fun success(message: String) = show(message, Icon.SUCCESS)

    /**
     * No timer is set, so the loading toast stays until hideLoading or hide. Cancelling hideJob
     * stops an earlier toast's timer from clearing it.
     */
    fun showLoading(message: String = "加载中...") {
        scope.launch {
            hideJob?.cancel()
            setCurrent(ToastData(message, Icon.LOADING))
        }
    }

    fun hideLoading() {
        scope.launch {
            // Only a loading toast is cleared. If show replaced it in the meantime, that toast is
            // left to its own timer.
            if (current?.icon == Icon.LOADING) setCurrent(null)
        }
    }

    /**
     * Clears any toast at once, loading or timed, and drops its pending timer.
     */
    fun hide() {
        scope.launch {
            hideJob?.cancel()
            setCurrent(null)
        }
    }
}

@Composable
fun ToastHost() {
    val toast = ToastCenter.current
    AnimatedVisibility(visible = toast != null, enter = fadeIn(), exit = fadeOut()) {
        // Keep the last toast so its content stays visible while fading out
        var last by remember { mutableStateOf(toast) }
        if (toast != null) last = toast
        // While fading out toast is already null, so the remembered toast supplies the content; return
        // only when nothing was ever shown.
        val shown = toast ?: last ?: return@AnimatedVisibility
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                Modifier
                    .widthIn(max = 240.dp)
                    .background(Color(0xCC000000), RoundedCornerShape(8.dp))
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Icons are 28 units tall and sit above the message, on a translucent black box at
                // most 240 dp wide. NONE shows the text alone.
                when (shown.icon) {
                    ToastCenter.Icon.SUCCESS -> Text("✓", color = Color.White, fontSize = 28.sp)
                    ToastCenter.Icon.ERROR   -> Text("✕", color = Color.White, fontSize = 28.sp)
                    ToastCenter.Icon.LOADING -> CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 2.5.dp,
                        color = Color.White
                    )
                    ToastCenter.Icon.NONE    -> {}
                }
                Text(shown.message, color = Color.White, fontSize = 14.sp,
                    textAlign = TextAlign.Center)
            }
        }
    }
}
