/*
 * Plays named clips from the app's raw resources and keeps at most one MediaPlayer per name in a
 * shared map. play replaces any player under that name, a non-looping player removes itself on
 * completion, and stop or stopAll release players.
 */
package com.jalvalor.dazi_app.features.pk

import android.media.MediaPlayer

import com.jalvalor.dazi_app.JalvalorApp

object PKAudioManager {
    private val players = mutableMapOf<String, MediaPlayer>()

    fun play(name: String, volume: Float, loop: Boolean = false) {
        stop(name)
        val context = JalvalorApp.appContext
        // For example, "pk-win.mp3" becomes "pk_win"; if no resource matches, the call does
        // nothing.
        val resName = name.substringBeforeLast('.').lowercase().replace('-', '_')
        val resId = context.resources.getIdentifier(resName, "raw", context.packageName)
        if (resId == 0) return
        MediaPlayer.create(context, resId)?.apply {
            setVolume(volume, volume)
            isLooping = loop
            if (!loop) {
                setOnCompletionListener { stop(name) }
            }
            players[name] = this
            start()
        }
    }

    fun stop(name: String) {
        players.remove(name)?.apply {
            try {
                stop()
            } catch (_: Exception) {
            }
            release()
        }
    }

    fun stopAll() {
        players.keys.toList().forEach { stop(it) }
    }
}
