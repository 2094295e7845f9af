/*
 * Exercises the reader, writer, match and syllable pinyin screens, each hosted in its own Screen
 * and checked through visible text, toasts and the audio URL the shared AudioPlayer is playing.
 * setUp pauses the Choreographer because the screens animate without end. It also gives every
 * media source a 500 ms duration through ShadowMediaPlayer, and clears the session, preferences
 * and any toast so each screen starts from nothing. playing() reads AudioPlayer's player field by
 * reflection. tearDown closes every screen that was opened and unpauses the Choreographer.
 */
package com.jalvalor.dazi_app.features.practice

import android.media.MediaPlayer
import com.jalvalor.dazi_app.StandIn
import com.jalvalor.dazi_app.core.session.UserStore
import com.jalvalor.dazi_app.core.ui.ToastCenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

/** The four pinyin tool screens against the stand-in's pinyin-learn courses. */
@RunWith(RobolectricTestRunner::class)
class PinyinToolsTest {
    /**
     * Every screen opened is kept, including the second writer in one test, so tearDown can close
     * them all.
     */
    private val screens = mutableListOf<Screen>()

    @Before
    fun setUp() {
        StandIn.start()
        ShadowChoreographer.setPaused(true) // the screens' spinners and pulses are endless animations
        // Every clip lasts 500 ms, so the syllable test's 600 ms steps each outlast one clip.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(500, 0) }
        UserStore.clearSession()
        // Cleared so that no preference left by an earlier test affects these screens.
        UserStore.prefs.edit().clear().commit()
        ToastCenter.hide()
    }

    @After
    fun tearDown() {
        screens.forEach { it.close() }
        ShadowChoreographer.setPaused(false)
    }

    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) = Screen().show(content).also { screens += it }

    /** The data source of AudioPlayer's current MediaPlayer, or null when nothing plays. */
    private fun playing(): DataSource? {
        val f = AudioPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }
        // get(null) reads the field as a static field; a null value means no player has been
        // created yet.
        val mp = f.get(null) as MediaPlayer? ?: return null
        // A player that exists but has stopped counts as nothing playing, which the assertNull
        // after switching chapters relies on.
        return if (mp.isPlaying) shadowOf(mp).dataSource else null
    }
    /**
     * Builds the URL into the same DataSource form that the shadow records, so assertEquals
     * compares like with like.
     */
    private fun src(url: String) = DataSource.toDataSource(url)

    @Test
    fun readerLoadsChaptersAndPlaysAnItem() {
        val s = show { PinyinReaderScreen(null) }
        await("the items") { s.shows("阿姨的阿") }
        // Clicking an item starts its audio immediately.
        s.click("阿姨的阿")
        assertEquals(src("https://media.example/audio/mp3/a1.mp3"), playing())
        s.click("声母")
        await("the second chapter") { s.shows("广播的播") }
        assertFalse(s.shows("阿姨的阿"))
        // Switching chapters also stops the audio of the item that was playing.
        assertNull(playing())
    }

    @Test
    fun writerScoresPicksAndRemembersItsPosition() {
        val s = show { PinyinWriterScreen(null) }
        await("the questions") { s.shows("1/4") }
        // The first question's audio starts as soon as the question shows, with no click needed.
        assertEquals(src("https://media.example/audio/mp3/ba1.mp3"), playing())
        s.click("bá")
        assertTrue(s.shows("错误: 1"))
        await("the wrong pick to clear") { !s.shows("✕") } // the screen's delays run in real time
        s.click("bà") // a second wrong pick on the same question is not counted again
        assertTrue(s.shows("错误: 1"))
        await("the wrong pick to clear") { !s.shows("✕") }
        s.click("bā")
        assertEquals("答对了！", ToastCenter.current?.message)
        await("the next question") { s.shows("2/4") }

        // A second writer screen resumes at question 2 with the error count kept, and plays that
        // question's audio.
        val again = show { PinyinWriterScreen(null) }
        await("the questions") { again.shows("2/4") }
        assertTrue(again.shows("错误: 1"))
        assertEquals(src("https://media.example/audio/mp3/ma3.mp3"), playing())
    }

    @Test
    fun matchBuildsTheAnswerFromTilesInOrder() {
        val s = show { PinyinMatchScreen(null) }
        await("the questions") { s.shows("1/3") }
        s.click("er") // a final's tile reads that final
        assertEquals(src("https://cdn.example/audio/mp3/er1.mp3"), playing())
        s.click("er")
        s.click("ǎo")
        s.click("h")
        // The picked tiles join in pick order: er was taken back by its second tap, leaving ǎo
        // then h. No toast appears because the answer is not yet right.
        assertTrue(s.shows("ǎoh"))
        assertNull(ToastCenter.current)
        // 清空 empties the picks; then h, b, a second b that takes the b back, and ǎo build hǎo,
        // which is accepted.
        s.click("清空")
        s.click("h")
        s.click("b")
        s.click("b") // tapping a picked tile takes it back
        s.click("ǎo")
        assertEquals("答对了！", ToastCenter.current?.message)
        // After a full second the screen has moved on to the second question.
        idle(1000)
        assertTrue(s.shows("2/3"))
        assertTrue(s.shows("妈"))
    }

    @Test
    fun syllableExpandsAGroupAndPlaysItsRow() {
        val s = show { PinyinSyllableScreen(null) }
        await("the groups") { s.shows("b") }
        // The group's rows stay hidden until the group itself is clicked.
        assertFalse(s.shows("b → bā → 八，巴"))
        s.click("b")
        s.click("b → bā → 八，巴")
        val base = "https://assets.example/audio/mp3/"
        assertEquals(src(base + "b.mp3"), playing())
        // Each 600 ms step outlasts the 500 ms clip, so the row plays the initial, then the final,
        // then the whole syllable.
        idle(600)
        assertEquals(src(base + "a1.mp3"), playing())
        idle(600)
        assertEquals(src(base + "ba1.mp3"), playing())
    }
}
