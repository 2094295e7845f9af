/*
 * Plays the clips in list order through AudioPlayer, waiting 1000 ms before every clip except the
 * first; an empty list plays nothing.
 */
package com.jalvalor.dazi_app.features.practice

import kotlinx.coroutines.delay

internal suspend fun playClipsWithDelay(clips: List<String>) {
    clips.forEachIndexed { index, url ->
        if (index > 0) delay(1000)
        AudioPlayer.play(
            name = url,
            cdnPrefix = "https://app.example/audio/"
        )
    }
}
