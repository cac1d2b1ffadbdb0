/*
 * Drives the collections screen: choosing a collection, marking a favourite, playing, jumping to a
 * chapter, switching episodes, and resuming after leaving the screen. It also covers the
 * shot-notes checks, the notes kept across recreation and the notes export. The position line is
 * read from its Text semantics. playUntil moves the main looper, the Compose clock and real time
 * together, so the player advances while the test polls.
 */
package com.quadelia.world.expansion

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.quadelia.world.appRule
import com.quadelia.world.openModule
import com.quadelia.world.seen
import com.quadelia.world.tap
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** X4-X5: the collections, opened from the module directory; tall enough to keep the player composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class CollectionsJobsTest {
    /**
     * The Compose test rule bound to the app's activity, shared by all helpers.
     */
    @get:Rule val app = appRule()

    /**
     * Both helpers are scoped to the native-collections container, so matches outside the screen
     * are ignored.
     */
    private fun tap(matcher: SemanticsMatcher) = app.tap("native-collections", matcher)
    private fun seen(text: String) = app.seen("native-collections", text)

    /**
     * Joins the pieces of the position node's Text semantics into one string. The !! fails the
     * test if the node carries no text.
     */
    private fun position() = app.onNodeWithTag("collection-position").fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)!!.joinToString()

    // Lets the player run on the device clock until the position line reads the expected start.
    private fun playUntil(prefix: String) {
        // Polls up to 200 rounds of 250 ms, about 50 seconds of device time, before the final
        // assertion.
        repeat(200) {
            if (position().startsWith(prefix)) return
            // Idling the main looper delivers the player's callbacks, and advancing the Compose
            // clock lets the position line recompose. The short real sleep gives work on other
            // threads time to run.
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
            app.mainClock.advanceTimeBy(250)
            Thread.sleep(50)
        }
        // The current position text is the failure message, so a stall shows where playback
        // stopped.
        assertTrue(position(), position().startsWith(prefix))
    }

    @Test fun x4ChooseFavouritePlayJumpAndResume() {
        app.openModule("collections")
        // Picking another collection shows its current episode.
        tap(hasText("炮制工艺"))
        assertTrue(seen("正在观看：切片"))
        tap(hasText("药材四季"))
        tap(hasTestTag("collection-favorite"))
        // After play, the control offers pause.
        tap(hasTestTag("collection-play"))
        assertTrue(seen("暂停"))
        // Jumps to chapter 1 and lets playback reach 00:05 before switching episodes.
        tap(hasTestTag("collection-chapter-1"))
        playUntil("00:05")
        tap(hasTestTag("collection-episode-ep-02"))
        assertTrue(seen("正在观看：夏长"))
        // Leaves the screen with a back press rather than a recreation. Reopening shows the
        // watched episode, the favourite label and the last position of 00:05.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.openModule("collections")
        assertTrue(seen("正在观看：春播") && seen("已收藏 · 取消收藏") && seen("上次看到 00:05"))
        playUntil("00:05")
    }

    @Test fun x5NotesAreCheckedKeptAndExported() {
        app.openModule("collections")
        app.onNodeWithTag("native-collections").performScrollToNode(hasTestTag("collection-note-input"))
        // A note with a phone number is refused with the sensitive-content warning.
        app.onNodeWithTag("collection-note-input").performTextReplacement("联系电话 13812345678")
        tap(hasTestTag("collection-note-save"))
        assertTrue(seen("请勿填写联系方式、链接、证件、病情或支付敏感内容"))
        // Saves six numbered notes in turn, each replacing the previous input.
        repeat(6) { index ->
            app.onNodeWithTag("collection-note-input").performTextReplacement("第${index + 1}镜 切面纹理")
            tap(hasTestTag("collection-note-save"))
        }
        assertTrue(seen("镜头笔记已保存到本机"))
        app.activityRule.scenario.recreate()
        // After recreation the screen lists the sixth and second notes but not the first, while
        // the export below still contains the first.
        assertTrue(seen("第6镜 切面纹理") && seen("第2镜 切面纹理") && !seen("第1镜 切面纹理"))
        tap(hasTestTag("collection-note-export"))
        // The export starts a chooser, and the send intent is read from its EXTRA_INTENT to check
        // the subject and body.
        val send = shadowOf(app.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("本草合集复盘", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("第1镜 切面纹理"))
    }
}
