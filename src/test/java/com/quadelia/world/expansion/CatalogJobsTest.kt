package com.quadelia.world.expansion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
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
import com.quadelia.world.stubs.installAndroidKeyStoreStandIn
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
    @get:Rule val app = appRule()

    private fun tap(list: String, matcher: SemanticsMatcher) {
        app.onNodeWithTag(list).performScrollToNode(matcher)
        app.onNode(matcher).performClick()
        app.waitForIdle()
    }

    private fun seen(list: String, matcher: SemanticsMatcher): Boolean {
        runCatching { app.onNodeWithTag(list).performScrollToNode(matcher) }
        return app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun seen(list: String, text: String) = seen(list, hasText(text, substring = true))

    private fun type(list: String, tag: String, text: String) {
        app.onNodeWithTag(list).performScrollToNode(hasTestTag(tag))
        app.onNodeWithTag(tag).performTextReplacement(text)
    }

    private fun back() {
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitForIdle()
    }

    @Test fun x6FoodSearchKindsAndRecipes() {
        app.openModule("food")
        type("native-food", "food-search", "不存在的食材")
        assertTrue(seen("native-food", "没有匹配内容"))
        type("native-food", "food-search", "")
        tap("native-food", hasText("日常食材"))
        assertTrue(!seen("native-food", hasTestTag("food-danggui-food")) && !seen("native-food", "没有匹配内容"))
        assertTrue(seen("native-food", hasTestTag("recipe-recipe-1")))
    }

    @Test fun x7SubtitleReviewPublishAndLists() {
        app.openModule("global")
        tap("native-global", hasText("黄芪晾晒"))
        tap("native-global", hasText("English"))
        type("native-global", "global-subtitle-review", "译文语气可再平实")
        tap("native-global", hasTestTag("global-subtitle-save"))
        assertTrue(seen("native-global", "字幕校对已保存到本机，未提交平台。"))
        app.activityRule.scenario.recreate()
        assertTrue(seen("native-global", "字幕校对 · 黄芪晾晒") && seen("native-global", "译文语气可再平实"))
        type("native-global", "global-publish-text", "")
        tap("native-global", hasTestTag("global-publish-check"))
        assertTrue(seen("native-global", "请输入文字内容"))
        listOf("global-country-CN", "global-bulletin-bulletin-1", "global-locale-zh-CN").forEach { assertTrue(it, seen("native-global", hasTestTag(it))) }
    }

    @Test fun x8PreviewChannelAndStudio() {
        installAndroidKeyStoreStandIn()
        // The device's media engine: every asset plays for eight seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(8_000, 0) }
        app.openModule("music")
        tap("native-music", hasTestTag("music-preview-track-01"))
        assertTrue(seen("native-music", "正在本机试听：晨光"))
        tap("native-music", hasTestTag("music-preview-track-01"))
        assertTrue(seen("native-music", "已停止试听"))
        tap("native-music", hasTestTag("music-channel-open-channel-1"))
        val view = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/music", view.action to view.dataString)
        tap("native-music", hasTestTag("music-open-studio"))
        app.onNodeWithTag("native-studio").assertExists()
    }

    @Test fun x9PrivacySwitchesAreKeptAndFollowed() {
        app.openModule("profile")
        app.onNodeWithTag("profile-privacy").performScrollTo().performClick()
        tap("native-privacy-settings", hasTestTag("privacy-search-history"))
        tap("native-privacy-settings", hasTestTag("privacy-watch-history"))
        app.activityRule.scenario.recreate()
        app.onNodeWithTag("privacy-search-history").assertIsOff()
        app.onNodeWithTag("privacy-watch-history").assertIsOff()
        tap("native-privacy-settings", hasTestTag("privacy-clear-watch-history"))
        assertTrue(seen("native-privacy-settings", "本机观看历史已清空"))
        back()
        app.openModule("discover")
        app.onNodeWithTag("discover-search-input").performTextReplacement("当归")
        app.onNodeWithTag("save-local-search").performClick()
        assertTrue(!seen("native-discover", hasTestTag("search-history-当归")))
        back()
        app.openModule("profile")
        app.onNodeWithTag("profile-privacy").performScrollTo().performClick()
        tap("native-privacy-settings", hasTestTag("privacy-search-history"))
        back()
        app.openModule("discover")
        app.onNodeWithTag("discover-search-input").performTextReplacement("当归")
        app.onNodeWithTag("save-local-search").performClick()
        assertTrue(seen("native-discover", hasTestTag("search-history-当归")))
    }

    @Test fun x10WorksListEmptyThenTheStudiosWork() {
        installAndroidKeyStoreStandIn()
        app.openModule("profile")
        app.onNodeWithTag("profile-session-works").performScrollTo().performClick()
        assertTrue(seen("session-works-list", "暂无作品"))
        tap("session-works-list", hasTestTag("session-works-studio"))
        tap("native-studio", hasTestTag("native-studio-add-image"))
        val image = File(app.activity.cacheDir, "leaf.png").apply { writeBytes(byteArrayOf(1)) }
        val pick = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        tap("native-studio", hasTestTag("native-studio-make-storyboard"))
        tap("native-studio", hasTestTag("native-studio-works"))
        assertTrue(seen("session-works-list", "图片编排演示｜未生成视频文件") && !seen("session-works-list", "暂无作品"))
    }
}
