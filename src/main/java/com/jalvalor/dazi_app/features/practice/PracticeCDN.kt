/*
 * Holds the base URLs that practice screens build their asset requests from.
 */
package com.jalvalor.dazi_app.features.practice

object PracticeCDN {
    const val SVGS = "https://typing-app.example/mobile-app/assets/svgs"
    /**
     * PINYIN_MP3, VOCABULARY and MP_AUDIO end in a slash, so a file name can be appended directly;
     * the other bases need a separator added.
     */
    const val PINYIN_MP3 = "https://typing-app.example/audio/mp3/"
    const val VOCABULARY = "https://res.vocab-cdn.example/english-app/audios/kokoro_af_heart/"
    const val MP_AUDIO = "https://typing-app.example/mobile-app/assets/mp/audio/"
    const val AUDIO_BASE = "https://typing-app.example/audio"
    const val MP_IMGS = "https://typing-app.example/app-mp/imgs"
    const val HANDS_SVG = "https://typing-app.example/mobile-app/assets/hands-svg"
}
