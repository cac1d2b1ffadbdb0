/*
 * Drives the running app through its food, global, music, profile-privacy and works screens with
 * the shared appRule helpers (openModule, tap, seen), and asserts on visible text and test tags.
 * Several tests recreate the activity in the middle of a flow, so the assertions after that point
 * show state that was persisted. The music and works tests call installAndroidKeyStoreStandIn
 * first. They use Robolectric's media and activity shadows so that previews play and picker
 * requests can be answered on the host.
 */
package com.quadelia.world.expansion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.quadelia.world.appRule
import com.quadelia.world.openModule
import com.quadelia.world.seen
import com.quadelia.world.stubs.installAndroidKeyStoreStandIn
import com.quadelia.world.tap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** X6-X10: food, global, music, privacy and works, each reached the way a person reaches it. */
@RunWith(RobolectricTestRunner::class)
class CatalogJobsTest {
    /**
     * The Compose test rule bound to the app's activity; every helper and test below reaches the
     * UI through it.
     */
    @get:Rule val app = appRule()

    /**
     * Scrolls the list first so that a field below the fold is in the tree. Text replacement
     * clears the field rather than appending, so passing "" empties it.
     */
    private fun type(list: String, tag: String, text: String) {
        app.onNodeWithTag(list).performScrollToNode(hasTestTag(tag))
        app.onNodeWithTag(tag).performTextReplacement(text)
    }

    /**
     * The back press runs on the UI thread, where the activity's dispatcher is used. waitForIdle
     * lets the navigation settle before the next lookup.
     */
    private fun back() {
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitForIdle()
    }

    @Test fun x6FoodSearchKindsAndRecipes() {
        app.openModule("food")
        // A term with no match shows the empty-result text. Clearing the term next brings the full
        // list back before a kind is chosen.
        type("native-food", "food-search", "不存在的食材")
        assertTrue(app.seen("native-food", "没有匹配内容"))
        type("native-food", "food-search", "")
        // Choosing the kind must narrow the list without emptying it. The item tagged
        // food-danggui-food disappears while the empty-result text stays away.
        app.tap("native-food", hasText("日常食材"))
        assertTrue(!app.seen("native-food", hasTestTag("food-danggui-food")) && !app.seen("native-food", "没有匹配内容"))
        // Recipe entries stay listed under the chosen kind.
        assertTrue(app.seen("native-food", hasTestTag("recipe-recipe-1")))
    }

    @Test fun x7SubtitleReviewPublishAndLists() {
        app.openModule("global")
        // The review is written against one chosen item and the English language.
        app.tap("native-global", hasText("黄芪晾晒"))
        app.tap("native-global", hasText("English"))
        type("native-global", "global-subtitle-review", "译文语气可再平实")
        app.tap("native-global", hasTestTag("global-subtitle-save"))
        // The confirmation says the review is kept on the device and not sent to the platform.
        assertTrue(app.seen("native-global", "字幕校对已保存到本机，未提交平台。"))
        // Recreating the activity shows that both the review text and its heading come back from
        // storage.
        app.activityRule.scenario.recreate()
        assertTrue(app.seen("native-global", "字幕校对 · 黄芪晾晒") && app.seen("native-global", "译文语气可再平实"))
        // An emptied publish field makes the check ask for text instead of passing.
        type("native-global", "global-publish-text", "")
        app.tap("native-global", hasTestTag("global-publish-check"))
        assertTrue(app.seen("native-global", "请输入文字内容"))
        // The tag is passed as the failure message, so a failure names which country, bulletin or
        // locale entry is missing.
        listOf("global-country-CN", "global-bulletin-bulletin-1", "global-locale-zh-CN").forEach { assertTrue(it, app.seen("native-global", hasTestTag(it))) }
    }

    @Test fun x8PreviewChannelAndStudio() {
        installAndroidKeyStoreStandIn()
        // The device's media engine: every asset plays for eight seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(8_000, 0) }
        app.openModule("music")
        // The same button toggles the preview: the first tap starts it and the second stops it.
        app.tap("native-music", hasTestTag("music-preview-track-01"))
        assertTrue(app.seen("native-music", "正在本机试听：晨光"))
        app.tap("native-music", hasTestTag("music-preview-track-01"))
        assertTrue(app.seen("native-music", "已停止试听"))
        app.tap("native-music", hasTestTag("music-channel-open-channel-1"))
        // nextStartedActivity takes the intent the channel button started off Robolectric's
        // record, so its action and URL can be compared as one pair.
        val view = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/music", view.action to view.dataString)
        // The music screen also links on to the studio.
        app.tap("native-music", hasTestTag("music-open-studio"))
        app.onNodeWithTag("native-studio").assertExists()
    }

    @Test fun x9PrivacySwitchesAreKeptAndFollowed() {
        app.openModule("profile")
        // The privacy entry sits below the fold, so it is scrolled into view before the click.
        app.onNodeWithTag("profile-privacy").performScrollTo().performClick()
        // One tap on each switch leaves both reading off after the activity is recreated, so the
        // choice was persisted.
        app.tap("native-privacy-settings", hasTestTag("privacy-search-history"))
        app.tap("native-privacy-settings", hasTestTag("privacy-watch-history"))
        app.activityRule.scenario.recreate()
        app.onNodeWithTag("privacy-search-history").assertIsOff()
        app.onNodeWithTag("privacy-watch-history").assertIsOff()
        // Clearing the watch history is confirmed with its message.
        app.tap("native-privacy-settings", hasTestTag("privacy-clear-watch-history"))
        assertTrue(app.seen("native-privacy-settings", "本机观看历史已清空"))
        back()
        app.openModule("discover")
        app.onNodeWithTag("discover-search-input").performTextReplacement("当归")
        // With search history off, saving the term adds no history chip for it on discover.
        app.onNodeWithTag("save-local-search").performClick()
        assertTrue(!app.seen("native-discover", hasTestTag("search-history-当归")))
        back()
        app.openModule("profile")
        app.onNodeWithTag("profile-privacy").performScrollTo().performClick()
        // Turning search history back on makes the same save add the chip, so discover follows the
        // switch each time it saves.
        app.tap("native-privacy-settings", hasTestTag("privacy-search-history"))
        back()
        app.openModule("discover")
        app.onNodeWithTag("discover-search-input").performTextReplacement("当归")
        app.onNodeWithTag("save-local-search").performClick()
        assertTrue(app.seen("native-discover", hasTestTag("search-history-当归")))
    }

    @Test fun x10WorksListEmptyThenTheStudiosWork() {
        installAndroidKeyStoreStandIn()
        app.openModule("profile")
        app.onNodeWithTag("profile-session-works").performScrollTo().performClick()
        // The works list starts with its empty-state text.
        assertTrue(app.seen("session-works-list", "暂无作品"))
        app.tap("session-works-list", hasTestTag("session-works-studio"))
        // Tapping add-image starts a picker. The one-byte file is written before the result is
        // delivered, so it exists when the studio reads the returned Uri.
        app.tap("native-studio", hasTestTag("native-studio-add-image"))
        val image = File(app.activity.cacheDir, "leaf.png").apply { writeBytes(byteArrayOf(1)) }
        // The picker request is taken from Robolectric's record and answered with RESULT_OK and a
        // file Uri, in place of a user picking a file.
        val pick = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        app.tap("native-studio", hasTestTag("native-studio-make-storyboard"))
        app.tap("native-studio", hasTestTag("native-studio-works"))
        // The storyboard made in the studio shows up as a works entry, and the empty-state text is
        // gone.
        assertTrue(app.seen("session-works-list", "图片编排演示｜未生成视频文件") && !app.seen("session-works-list", "暂无作品"))
    }
}
