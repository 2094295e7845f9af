/*
 * Plays short sounds from res/raw through one shared MediaPlayer; each play first stops and
 * releases the previous player, so only one sound plays at a time.
 */
package com.jalvalor.dazi_app.core.ui

import android.media.MediaPlayer
import com.jalvalor.dazi_app.JalvalorApp

object FeedbackSound {
    private var player: MediaPlayer? = null

    /** 播放 res/raw 下的资源；名称会去掉扩展名、转小写并把 - 换成 _ */
    fun play(name: String, volume: Float = 1f) {
        stop()
        val resName = name.substringBeforeLast('.').lowercase().replace('-', '_')
        val resId = JalvalorApp.appContext.resources.getIdentifier(
            resName,
            "raw",
            JalvalorApp.appContext.packageName,
        )
        // An unknown name plays nothing, yet the previous sound has already been stopped.
        if (resId == 0) return
        player = MediaPlayer.create(JalvalorApp.appContext, resId)?.apply {
            setVolume(volume, volume)
            setOnCompletionListener { stop() }
            start()
        }
    }

    fun play(resId: Int, volume: Float = 1f, loop: Boolean = false) {
        stop()
        player = MediaPlayer.create(JalvalorApp.appContext, resId)?.apply {
            setVolume(volume, volume)
            isLooping = loop
            // A looping player never completes, so it runs until stop or the next play.
            if (!loop) setOnCompletionListener { stop() }
            start()
        }
    }

    fun stop() {
        player?.let {
            runCatching { it.stop() }
            it.release()
        }
        player = null
    }
}
