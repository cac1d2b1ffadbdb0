/*
 * Drives the vertical video feed with real Media3 ExoPlayer instances under Robolectric. It covers
 * which page is active and the watch history, tap, hold and slider gestures, like, favourite and
 * follow, watch later, per-video settings, hiding and restoring videos, system actions, links to
 * other screens, stream tabs, and retry after a playback error. Players are found by walking the
 * view tree for the PlayerView whose item Uri ends with the video's asset. until keeps the main
 * looper moving while it polls, so player work scheduled on it goes on. Persistence is checked
 * either by reading SharedPreferences directly or by recreating the activity.
 */
package com.quadelia.world.feed

import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.quadelia.world.appRule
import com.quadelia.world.contracts.ContractCatalog
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

// A tall screen keeps the whole control column and the settings panel on screen without scrolling.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class FeedJobsTest {
    /**
     * The Compose test rule bound to the app's activity.
     */
    @get:Rule val app = appRule()
    /**
     * Videos and expansion content come from the contract catalog, so expected ids, cues and
     * stream labels follow its data.
     */
    private val videos = ContractCatalog.content().videos
    private val expansion = ContractCatalog.nativeExpansion()

    private fun tag(tag: String) = app.onNodeWithTag(tag)
    private fun text(text: String) = app.onNodeWithText(text)
    /**
     * Returns true when at least one node carries the tag, without failing when there is none.
     */
    private fun shows(tag: String) = app.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /**
     * Clicks, then waits so the resulting state has been composed.
     */
    private fun press(tag: String) = tag(tag).performClick().also { app.waitForIdle() }
    /**
     * One upward swipe on the pager moves to the next page.
     */
    private fun swipeUp() = tag("native-video-pager").performTouchInput { swipeUp() }.also { app.waitForIdle() }
    /**
     * Recreates the activity, so any state seen afterwards had to come from storage.
     */
    private fun restart() = app.activityRule.scenario.recreate().also { app.waitForIdle() }
    /**
     * Mode 0 is MODE_PRIVATE, the same file the app writes under that name.
     */
    private fun prefs(name: String) = app.activity.getSharedPreferences(name, 0)

    // The ExoPlayer behind the page's PlayerView, found by the asset it plays.
    private fun player(id: String): ExoPlayer {
        // first throws if the id is not in the contract.
        val resource = videos.first { it.id == id }.videoResource
        // A depth-first search over the view tree. A view with no player yields the string "null",
        // which never ends with the asset path, so it is skipped.
        fun find(view: View): PlayerView? = when {
            view is PlayerView && view.player?.currentMediaItem?.localConfiguration?.uri.toString().endsWith("media/$resource") -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // The !! fails when no page currently holds that video; the cast expects the view's player
        // to be an ExoPlayer.
        return find(app.activity.window.decorView)!!.player as ExoPlayer
    }

    // Polls with the device clock running, so that the player's timed work on its own thread goes on.
    private fun until(condition: () -> Boolean) = app.waitUntil(20_000) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); condition() }

    /**
     * ExoPlayer reports a duration only once the source is prepared, so a positive value means the
     * player is ready.
     */
    private fun prepared(id: String): ExoPlayer = player(id).also { p -> until { p.duration > 0 } }

    @Test fun f1SwipeMakesTheSettledVideoActiveAndRecordsHistoryWhileAllowed() {
        // The destructuring needs at least three videos in the contract.
        val (v1, v2, v3) = videos
        app.waitForIdle()
        // The first video plays as soon as the feed opens.
        assertTrue(player(v1.id).playWhenReady)
        swipeUp()
        tag("feed-like-${v2.id}").assertExists()
        assertTrue(player(v2.id).playWhenReady)
        // Reads the watch history JSON from the engagement preferences, with "[]" when none is
        // stored.
        val history = { prefs("quadelia-engagement-local").getString("quadelia-watch-history", "[]")!! }
        // Parsing it as a JSONArray checks that the history is valid JSON and that it holds the
        // second video.
        assertTrue(history(), JSONArray(history()).toString().contains(v2.id))
        // The privacy switch off: the next settled video is not recorded.
        prefs("quadelia-expansion-local").edit().putString("native-privacy-settings", """{"watchHistory":false,"searchHistory":true}""").commit()
        // After the restart, the third video becomes active with the watch-history switch off.
        restart()
        swipeUp()
        tag("feed-like-${v3.id}").assertExists()
        assertFalse(history().contains(v3.id))
    }

    @Test fun f2TapPausesLongPressBoostsSliderSeeksAndMuteSilences() {
        val id = videos[0].id
        val player = prepared(id)
        // A single tap pauses playback. The clock moves a second on before the checks, so the
        // tap's delayed handling has run.
        tag("feed-gestures-$id").performTouchInput { click() }
        app.mainClock.advanceTimeBy(1_000)
        tag("feed-paused-$id").assertExists()
        assertFalse(player.playWhenReady)
        // A second single tap resumes playback and removes the paused marker.
        tag("feed-gestures-$id").performTouchInput { click() }
        app.mainClock.advanceTimeBy(1_000)
        assertFalse(shows("feed-paused-$id"))
        assertTrue(player.playWhenReady)

        // Holding down shows the temporary 2.0× label and sets the player to speed 2.
        tag("feed-gestures-$id").performTouchInput { down(center) }
        app.mainClock.advanceTimeBy(1_000)
        text("临时 2.0×").assertExists()
        assertEquals(2f, player.playbackParameters.speed)
        // Releasing the press puts the speed back to 1.
        tag("feed-gestures-$id").performTouchInput { up() }
        app.waitForIdle()
        assertEquals(1f, player.playbackParameters.speed)

        // Setting the slider to 0.5 seeks to half the duration. For example, a 10,000 ms clip must
        // land at 5,000 ms, within 250 ms.
        tag("feed-progress-$id").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        app.waitForIdle()
        assertEquals(player.duration / 2.0, player.currentPosition.toDouble(), 250.0)

        // Mute sets the player volume to 0 and flips the label to unmute.
        text("静音").performClick()
        app.waitForIdle()
        assertEquals(0f, player.volume)
        text("取消静音").assertExists()
    }

    @Test fun f3LikeFavouriteAndFollowShowTheNewStateAndSurviveARestart() {
        val id = videos[0].id
        // A double tap likes the video, a tap on like removes the like, and another tap likes it
        // again.
        tag("feed-gestures-$id").performTouchInput { doubleClick() }
        app.waitForIdle()
        tag("feed-like-$id").assertTextContains("已赞")
        press("feed-like-$id")
        tag("feed-like-$id").assertTextContains("点赞")
        press("feed-like-$id")
        // Favourite and follow are set, and the follow count reads 1.
        press("feed-favorite-$id")
        press("feed-follow-$id")
        tag("feed-favorite-$id").assertTextContains("已收藏")
        text("追体验 1").assertExists()
        // The like, favourite and follow states all come back after recreation.
        restart()
        tag("feed-like-$id").assertTextContains("已赞")
        tag("feed-favorite-$id").assertTextContains("已收藏")
        tag("feed-follow-$id").assertTextContains("已关注")
    }

    @Test fun f4WatchLaterTogglesCountsAndOpensTheList() {
        val video = videos[0]
        // Toggles watch later on, off (count 0) and on again; the count of 1 then opens the list.
        press("feed-later-${video.id}")
        tag("feed-later-${video.id}").assertTextContains("已加入")
        press("feed-later-${video.id}")
        text("待看(0)").assertExists()
        press("feed-later-${video.id}")
        text("待看(1)").performClick()
        app.waitForIdle()
        tag("watch-later-list").assertExists()
        // The list entry is numbered #1 and shows the creator's handle.
        text("#1 · ${video.creator.handle}").assertExists()
    }

    @Test fun f5SettingsChangeWhatTheFeedShowsAndAreKept() {
        val id = videos[0].id
        // The first subtitle cue of the video; it is shown in its source text until a language is
        // chosen.
        val cue = expansion.subtitle(id)!!.cues.first()
        press("feed-settings-$id")
        // The chosen speed goes straight to the player.
        press("feed-speed-1.5")
        assertEquals(1.5f, player(id).playbackParameters.speed)
        tag("feed-subtitle-$id").assertTextEquals(cue.source)
        // Chooses the language of the cue's first translation by its display name, and the
        // subtitle switches to that translation.
        val (code, translation) = cue.translations.entries.first()
        text(expansion.subtitleLanguages.first { it.code == code }.name).performClick()
        app.waitForIdle()
        tag("feed-subtitle-$id").assertTextEquals(translation)
        // Toggling autoplay puts the player in REPEAT_MODE_ONE.
        text("自动播放").performClick()
        app.waitForIdle()
        assertEquals(Player.REPEAT_MODE_ONE, player(id).repeatMode)
        // Turning on danmaku shows the overlay for this video.
        text("弹幕").performClick()
        app.waitForIdle()
        tag("feed-danmaku-$id").assertExists()
        // Clear mode hides the controls, and its exit brings them back.
        press("feed-clear-$id")
        assertFalse(shows("feed-like-$id"))
        press("feed-clear-exit-$id")
        tag("feed-like-$id").assertExists()
        // Speed, repeat mode and subtitle language all come back after recreation.
        restart()
        assertEquals(1.5f, player(id).playbackParameters.speed)
        assertEquals(Player.REPEAT_MODE_ONE, player(id).repeatMode)
        tag("feed-subtitle-$id").assertTextEquals(translation)
    }

    @Test fun f6NotInterestedHidesAndRestoreBringsTheVideosBack() {
        // Hides each video through its settings until the feed is empty.
        for (video in videos) {
            press("feed-settings-${video.id}")
            press("feed-not-interested-${video.id}")
            assertFalse(shows("feed-like-${video.id}"))
        }
        tag("native-feed-empty").assertExists()
        // Restoring brings the hidden videos back.
        text("恢复本机目录").performClick()
        app.waitForIdle()
        // The pager reopens at the last active video, which was hidden too.
        tag("feed-like-${videos.last().id}").assertExists()
    }

    @Test fun f7SystemActionsMakeTheirCallAndShowTheMessage() {
        val video = videos[0]
        val gallery = ByteArrayOutputStream()
        // Registers an output stream for that images Uri, so a write to it lands in the buffer
        // compared below.
        shadowOf(app.activity.contentResolver).registerOutputStream(
            android.net.Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), gallery,
        )
        press("feed-settings-${video.id}")
        // Picture-in-picture shows its message and the activity reports that mode.
        press("feed-picture-in-picture")
        text("已进入系统画中画").assertExists()
        assertTrue(app.activity.isInPictureInPictureMode)

        // The saved poster bytes equal the bundled poster asset.
        press("feed-save-poster")
        app.onNode(hasText("封面已保存", substring = true)).assertExists()
        val expected = app.activity.assets.open("media/${video.posterResource}").use { it.readBytes() }
        assertArrayEquals(expected, gallery.toByteArray())
        // Exactly one gallery insert is made, named after the video id.
        val saved = shadowOf(app.activity.contentResolver).insertStatements.single()
        assertEquals("${video.id}-poster.jpg", saved.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))

        // The host decodes no frame, so the frame call comes back with its failure message.
        press("feed-save-frame")
        app.onNode(hasText("保存帧失败", substring = true)).assertExists()

        // Immersive mode hides the controls and sets the system bars to show transiently on swipe.
        press("feed-immersive")
        tag("feed-immersive-exit").assertExists()
        assertFalse(shows("feed-like-${video.id}"))
        assertEquals(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            app.activity.window.insetsController!!.systemBarsBehavior,
        )
        // Leaving immersive mode brings the controls back.
        press("feed-immersive-exit")
        tag("feed-like-${video.id}").assertExists()
    }

    @Test fun f8FeedOpensBrainDiscoverTradeAndDirectoryWithTheActiveVideo() {
        val video = videos[1]
        // After one swipe the active video is the second one, and the following screens must
        // receive it.
        swipeUp()
        text("大脑").performClick()
        app.waitForIdle()
        // The brain screen's seed includes the active video's title.
        tag("brain-seed").assertTextContains(video.title, substring = true)
        // Back returns to the same video, not to the first.
        app.activity.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitForIdle()
        tag("feed-like-${video.id}").assertExists()
        // The trade button opens the catalog entry linked to the current video.
        press("feed-trade-${video.id}")
        text("当前视频 · 目录演示关联").assertExists()
        app.activity.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitForIdle()
        // Discover opens, and back again returns to the same active video.
        text("发现").performClick()
        app.waitForIdle()
        tag("native-discover").assertExists()
        app.activity.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitForIdle()
        tag("feed-like-${video.id}").assertExists()
        // The directory entry opens the module directory.
        text("📚 一指知本草").performClick()
        app.waitForIdle()
        tag("module-directory").assertExists()
    }

    @Test fun f9StreamTabsSwitchTheStream() {
        // Streams are looked up by id, so their labels and notices come from the contract.
        val friends = expansion.feedStreams.first { it.id == "friends" }
        text(friends.label).performClick()
        app.waitForIdle()
        text(friends.notice).assertExists()
        // The friends stream keeps every other video, so the next page is the third video.
        swipeUp()
        tag("feed-like-${videos[2].id}").assertExists()
        val nearby = expansion.feedStreams.first { it.id == "nearby" }
        text(nearby.label).performClick()
        app.waitForIdle()
        text(nearby.notice).assertExists()
        // The follow tab, with nobody followed, shows its empty message.
        text("追体验 0").performClick()
        app.waitForIdle()
        text("关注流还没有内容").assertExists()
        // Switching back to the main stream leaves the feed non-empty.
        text("本草视频").performClick()
        app.waitForIdle()
        assertFalse(shows("native-feed-empty"))
    }

    @Test fun f10AFailedVideoShowsTheErrorAndRetryPreparesThePlayerAgain() {
        val video = videos[0]
        val player = prepared(video.id)
        // Keeps the working item so it can be set back before retrying.
        val good = player.currentMediaItem!!
        // Swaps in a Uri for an asset that does not exist and prepares it, which puts the player
        // into an error state.
        app.runOnUiThread {
            player.setMediaItem(MediaItem.fromUri("asset:///media/missing-${video.videoResource}"))
            player.prepare()
        }
        // The playback error overlay appears for this video.
        until { shows("feed-playback-error-${video.id}") }
        // The good item is set back first, so the preparation started by retry reads a readable
        // source.
        app.runOnUiThread { player.setMediaItem(good) }
        press("feed-retry")
        // Prepared again: an errored player left as it was would stay idle.
        assertNotEquals(Player.STATE_IDLE, player.playbackState)
        // The good source is read again (its duration is known) and no error is left.
        until { player.playerError == null && player.duration > 0 }
        assertFalse(shows("feed-playback-error-${video.id}"))
    }
}
