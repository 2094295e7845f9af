/*
 * Plays click, error and good key sounds through one SoundPool of at most four streams, and loads
 * all three samples when the object is first used. Each play stops the stream started before it,
 * so rapid presses cut each other off rather than overlap.
 */
package com.jalvalor.dazi_app.core.ui

import android.media.AudioAttributes
import android.media.SoundPool
import com.jalvalor.dazi_app.JalvalorApp
import com.jalvalor.dazi_app.R

/**
 * 物理按键音效：click / error / good 三种。复用同一个 SoundPool。
 *
 * 三个音效在初始化时即 load 完，之后按键直接播放。
 */
object KeySound {
    /** 用户快速连按时记录上一个流 ID 用来 stop，省略掉就是叠音。 */
    private var lastStream = 0

    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    private val clickId: Int = soundPool.load(JalvalorApp.appContext, R.raw.click, 1)
    private val errorId: Int = soundPool.load(JalvalorApp.appContext, R.raw.error, 1)
    private val goodId: Int = soundPool.load(JalvalorApp.appContext, R.raw.good, 1)

    private fun play(id: Int) {
        if (lastStream != 0) soundPool.stop(lastStream)
        // SoundPool.play returns 0 when it fails, and the check above then treats that as no
        // stream to stop.
        lastStream = soundPool.play(id, 1f, 1f, 1, 0, 1f)
    }

    fun playClick() = play(clickId)
    fun playError() = play(errorId)
    fun playGood() = play(goodId)
}
