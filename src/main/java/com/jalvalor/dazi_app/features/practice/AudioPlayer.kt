/*
 * Keeps at most one MediaPlayer alive, streaming prefix plus name and reporting failures to
 * PracticeService.reportAudioError. play() always calls stop() first, which releases the old
 * player and bumps sequenceToken. Every listener checks player identity, so callbacks from a
 * replaced player are ignored. playSequence chains single plays through onEnded, and each hop
 * proceeds only while the token it started with is still current, so any later stop() or outside
 * play() ends the chain. playSpell builds such a chain from a pinyin split.
 */
package com.jalvalor.dazi_app.features.practice

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * 音频播放：从 CDN 播放；播放失败时通过
 * [PracticeService.reportAudioError] 上报。
 */
object AudioPlayer {
    private var player: MediaPlayer? = null
    private var loop = false
    private var onEnded: (() -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var sequenceToken = 0 // 每次 stop() 递增；已过期的连播回调据此跳过

    /**
     * @param cdnPrefix CDN 音频前缀，默认 [DEFAULT_PREFIX]。
     */
    fun play(
        name: String,
        cdnPrefix: String = DEFAULT_PREFIX,
        loop: Boolean = false,
        onEnded: (() -> Unit)? = null,
    ) {
        // Clears the previous onEnded before the new one is stored, so an old callback can't fire
        // for this play.
        stop()
        this.loop = loop
        this.onEnded = onEnded
        val url = cdnPrefix + name
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            // Characters in the allow list stay as they are, which keeps the URL's separators
            // intact, while others such as non-ASCII letters are percent-encoded; allowing %
            // avoids double-encoding existing escapes.
            mp.setDataSource(Uri.encode(url, ":/?&=%.#_-"))
            // Starts only if this player is still current, because prepareAsync may finish after a
            // newer play() has replaced it.
            mp.setOnPreparedListener { if (player === it) it.start() }
            mp.setOnCompletionListener {
                if (player !== it) return@setOnCompletionListener
                // With loop set, the track restarts and onEnded never fires; otherwise onEnded is
                // cleared before it is invoked, so it runs at most once.
                if (this.loop) { it.seekTo(0); it.start() }
                else { val cb = this.onEnded; this.onEnded = null; cb?.invoke() }
            }
            mp.setOnErrorListener { erroredPlayer, _, _ ->
                PracticeService.reportAudioError(url)
                if (player === erroredPlayer) {          // MediaPlayer 错误后不会再回调 completion
                    val cb = this.onEnded
                    this.onEnded = null
                    cb?.invoke()                         // 让后续排队的字继续播，而不是整串沉默
                }
                // Returning true marks the error as handled, so MediaPlayer doesn't also call the
                // completion listener.
                true
            }
            // Preparation runs in the background, and playback starts from the prepared listener.
            mp.prepareAsync()
        } catch (e: Exception) {
            // Setup failures are reported the same way as playback errors.
            PracticeService.reportAudioError(url)
        }
    }

    /**
     * Read at the next completion of the current player.
     */
    fun setLoop(v: Boolean) { loop = v }

    fun stop() {
        sequenceToken++          // 让所有"正在等待中"的连播 onEnded 全部失效
        player?.let {
            // stop() can throw when the player was never prepared; the exception is ignored so
            // release() still runs.
            try { it.stop() } catch (_: Exception) {}
            it.release()
        }
        player = null
        onEnded = null
    }

    /**
     * 按顺序连播一组音频。
     */
    fun playSequence(
        names: List<String>,
        cdnPrefix: String,
        onAllEnded: (() -> Unit)? = null,
    ) {
        // An empty list completes at once without stopping the current audio or changing the
        // token.
        if (names.isEmpty()) { onAllEnded?.invoke(); return }
        // Bumping the token voids the pending callbacks of any earlier sequence.
        val token = ++sequenceToken
        playNext(names, 0, cdnPrefix, token, onAllEnded)
    }

    // 回调只在 token 未变时才续播——stop() 后已停止的旧序列不会再播出下一个字。
    private fun playNext(
        names: List<String>,
        index: Int,
        cdnPrefix: String,
        token: Int,
        onAllEnded: (() -> Unit)?,
    ) {
        // For example, with three names, indices 0, 1 and 2 play, then index 3 reaches size and
        // onAllEnded fires.
        if (index >= names.size) { onAllEnded?.invoke(); return }
        playKeepingToken(names[index], cdnPrefix) {
            if (sequenceToken != token) return@playKeepingToken
            // Posting moves the next play() out of the finished player's callback; the token is
            // checked again because stop() may run before the post executes.
            mainHandler.post {
                if (sequenceToken != token) return@post
                playNext(names, index + 1, cdnPrefix, token, onAllEnded)
            }
        }
    }

    /** 连播专用：单次播放，不改变 sequenceToken（免得 play() 内部 stop() 把外层序列磨成自己的） */
    private fun playKeepingToken(name: String, cdnPrefix: String, onEnded: () -> Unit) {
        val savedToken = sequenceToken
        play(name, cdnPrefix, loop = false, onEnded = onEnded)
        sequenceToken = savedToken
    }

    /**
     * 拼读音效：声母 → 韵母带声调 → 完整音节，按顺序播放。
     */
    fun playSpell(numericPinyin: String) {
        // When the split yields null, nothing plays and any current audio continues.
        val parts = PinyinData.splitShengmuYunmu(numericPinyin) ?: return
        val shengmu = parts.shengmu
        val spellPrefix = "https://cdn.example/audio/mp3/"
        // This gives three files when a shengmu exists and two otherwise, each named by appending
        // .mp3.
        val names = buildList {
            if (shengmu != null) add("$shengmu.mp3")
            add("${parts.yunmuWithTone}.mp3")
            add("$numericPinyin.mp3")
        }
        playSequence(names, spellPrefix)
    }

    /**
     * play() concatenates prefix and name directly, so the prefix needs its trailing slash.
     */
    const val DEFAULT_PREFIX = "https://cdn.example/audio/vocabulary/"
}
