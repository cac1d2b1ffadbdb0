/*
 * Runs engagement jobs through the real app under Robolectric, driving Compose nodes by test tag
 * from MainActivity. tap scrolls a node into view, inside a named lazy list when one is given or
 * on the page otherwise, then clicks and waits for idle; discover, profile and nav are shorthands
 * over it. saved() builds a new EngagementLocalStore over the same activity, so its assertions
 * read what was persisted rather than what the screen shows. Steps within a test depend on their
 * order, because each click changes stored lists that later screens read.
 */
package com.quadelia.world.engagement

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.quadelia.world.appRule
import com.quadelia.world.contracts.ContractCatalog
import com.quadelia.world.openModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** E1-E5, each from MainActivity through the directory and the bottom bar. */
@RunWith(RobolectricTestRunner::class)
class EngagementJobsTest {
    @get:Rule val app = appRule()
    /**
     * Lazy, so the activity is read only when a test first uses it, after the rule has started;
     * the contracts are read from assets the same way the app reads them.
     */
    private val engagement by lazy { ContractCatalog.engagementContent { name -> app.activity.assets.open("contracts/$name").bufferedReader().use { it.readText() } } }
    /**
     * A new store on each call, given the four video ids that the tests touch.
     */
    private fun saved() = EngagementLocalStore(app.activity, engagement, setOf("v1", "v2", "v3", "v4"))

    private fun tap(node: SemanticsMatcher, list: String?) {
        // An item in a lazy list is reached with performScrollToNode on the list, because it may
        // not be composed until scrolled to; other nodes use performScrollTo.
        if (list != null) app.onNodeWithTag(list).performScrollToNode(node) else app.onNode(node).performScrollTo()
        app.onNode(node).performClick()
        app.waitForIdle()
    }
    private fun discover(tag: String) = tap(hasTestTag(tag), "native-discover")
    private fun profile(tag: String) = tap(hasTestTag(tag), null)
    private fun nav(target: String) = app.onNodeWithTag("nav-$target").performClick().also { app.waitForIdle() }
    /**
     * Returns false on absence instead of failing, so the tests can assert that something is
     * hidden.
     */
    private fun shows(tag: String) = app.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    private fun message(text: String) = app.onNodeWithText(text).assertExists()

    @Test fun e1ProfileSavesNameAndBioUnderTheTextRulesShowsCountsAndLinksOut() {
        app.openModule("profile")
        fun save(name: String, expected: String) {
            app.onNodeWithTag("profile-name-input").performTextReplacement(name)
            profile("save-local-profile")
            message(expected)
        }
        save("  ", "请输入文字内容")
        save("我的手机号", "请勿填写联系方式、链接、证件、病情或支付敏感内容")
        // Entering 30 characters leaves only 24 in the field, so the input caps the name length.
        app.onNodeWithTag("profile-name-input").performTextReplacement("长".repeat(30))
        app.onNodeWithTag("profile-name-input").assert(hasText("长".repeat(24)))
        app.onNodeWithTag("profile-bio-input").performTextReplacement("喜欢看药材晾晒")
        save("本草同学", "本机资料已保存，未同步账号或服务器")
        assertEquals(LocalProfile("本草同学", "喜欢看药材晾晒"), saved().profile)
        val store = saved()
        // Each label's count must equal the size of the matching stored list.
        listOf("观看历史" to store.watchHistory.size, "喜欢列表" to store.likedIds.size, "收藏列表" to store.favoriteIds.size, "关注列表" to store.followedCreatorIds.size)
            .forEach { (label, count) -> message("$label ($count)") }
        // Each profile link must open its screen; nav returns to the profile before the next link.
        mapOf("profile-later" to "watch-later-list", "profile-session-works" to "session-works-list", "profile-privacy" to "native-privacy-settings", "open-experience-matrix" to "experience-matrix")
            .forEach { (link, screen) ->
                profile(link)
                app.onNodeWithTag(screen).assertExists()
                nav("profile")
            }
    }

    @Test fun e2ClearingTakesTwoStepsEmptiesEveryLocalStoreAndRestartsOnTheFeed() {
        val files = listOf("brain", "feed", "operations", "trade", "social", "expansion", "engagement").map { "quadelia-$it-local" }
        // Seeds a probe key in each of the seven local preference files, so clearing can be
        // checked file by file.
        files.forEach { app.activity.getSharedPreferences(it, Context.MODE_PRIVATE).edit().putString("probe", "x").commit() }
        app.openModule("profile")
        app.onNodeWithTag("profile-name-input").performTextReplacement("将被清空")
        profile("save-local-profile")
        profile("clear-native-data")
        // After the first tap the engagement file still holds data, so clearing needs the confirm
        // step.
        assertFalse(app.activity.getSharedPreferences(files.last(), Context.MODE_PRIVATE).all.isEmpty())
        val before = app.activity
        profile("confirm-clear-native-data")
        files.forEach { assertFalse(it, app.activity.getSharedPreferences(it, Context.MODE_PRIVATE).contains("probe")) }
        // A different activity instance shows that the app restarted after clearing.
        assertNotSame(before, app.activity)
        // The restart opens on the home feed.
        app.onNodeWithTag("native-video-pager").assertExists()
        app.openModule("profile")
        // Both the name field and the store fall back to the contract's default profile.
        app.onNodeWithTag("profile-name-input").assert(hasText(engagement.defaultProfile.displayName))
        assertEquals(engagement.defaultProfile.displayName, saved().profile.displayName)
    }

    @Test fun e3DiscoverSearchesLiveSavesTermsWhilePrivacyAllowsAndFiltersByCategory() {
        app.openModule("discover")
        app.onNodeWithTag("discover-search-input").performTextInput("黄芪")
        // The search filters as it is typed: v1 leaves the results for this term while v2 stays
        // reachable.
        assertFalse(shows("discover-watch-v1"))
        app.onNodeWithTag("native-discover").performScrollToNode(hasTestTag("discover-watch-v2"))
        discover("save-local-search")
        message("搜索词已保存到本机")
        app.onNodeWithTag("discover-search-input").performTextReplacement("")
        // With the field emptied, tapping the saved term fills it again and filters again.
        discover("search-history-黄芪")
        app.onNodeWithTag("discover-search-input").assert(hasText("黄芪"))
        assertFalse(shows("discover-watch-v1"))
        discover("clear-search-history")
        assertFalse(shows("search-history-黄芪"))
        assertEquals(emptyList<String>(), saved().searchHistory)
        // The category filter hides v1 but keeps v4, as the scroll below requires.
        discover("discover-category-食材")
        assertFalse(shows("discover-like-v1"))
        app.onNodeWithTag("native-discover").performScrollToNode(hasTestTag("discover-like-v4"))
        nav("profile")
        profile("profile-privacy")
        // Turns search history off in privacy, so the next save is refused and nothing is stored.
        tap(hasTestTag("privacy-search-history"), "native-privacy-settings")
        nav("discover")
        app.onNodeWithTag("discover-search-input").performTextReplacement("山药")
        discover("save-local-search")
        message("搜索历史已关闭，本次搜索未保存")
        assertEquals(emptyList<String>(), saved().searchHistory)
    }

    @Test fun e4DiscoverRowsKeepLikeFavoriteFollowAndOpenFeedBrainTradeAndVoice() {
        app.openModule("discover")
        listOf("like", "favorite", "follow").forEach { discover("discover-$it-v2") }
        // Recreating the activity shows that like, favorite and follow on v2 were persisted, not
        // just held in screen state.
        app.activityRule.scenario.recreate()
        app.waitForIdle()
        app.onNodeWithTag("native-discover").performScrollToNode(hasTestTag("discover-like-v2"))
        listOf("like" to "已赞", "favorite" to "已收藏", "follow" to "已关注").forEach { (kind, label) -> app.onNodeWithTag("discover-$kind-v2").assert(hasText(label)) }
        // Matched as a substring of the row's count line.
        app.onNodeWithText("1 赞 · 1 评", substring = true).assertExists()
        discover("open-discover-voice-v2")
        app.onNodeWithTag("discover-voice-panel").assertExists()
        discover("discover-brain-v2")
        // The brain entry opens with discover as its source module plus the video's title.
        message("来源分区 discover · 黄芪晾晒")
        nav("discover")
        discover("discover-trade-v2")
        message("当前视频 · 目录演示关联")
        nav("discover")
        discover("discover-watch-v2")
        app.onNodeWithTag("feed-like-v2").assertExists()
    }

    @Test fun e5LibraryListsEachKindOpensTheFeedAndUnfollows() {
        app.openModule("discover")
        listOf("like-v1", "favorite-v3", "follow-v4", "watch-v3").forEach { discover("discover-$it") }
        app.openModule("discover")
        discover("discover-watch-v2")
        app.openModule("profile")
        fun library(kind: String, vararg ids: String) {
            profile("profile-$kind")
            val shown = listOf("v1", "v2", "v3", "v4").filter { shows("library-watch-$it") }
            assertEquals(ids.toSet(), shown.toSet())
            // For history the order also matters: the ids are re-sorted by each row's top
            // coordinate and must come out in the given order.
            if (kind == "history") assertEquals(ids.toList(), ids.sortedBy { app.onNodeWithTag("library-watch-$it").fetchSemanticsNode().boundsInRoot.top })
        }
        library("likes", "v1")
        nav("profile")
        library("favorites", "v3")
        nav("profile")
        // Expects v2, v3, v1 from top to bottom after the watches and like above.
        library("history", "v2", "v3", "v1")
        // Tapping a history row opens the feed on that video.
        tap(hasTestTag("library-watch-v3"), "engagement-library-history")
        app.onNodeWithTag("feed-like-v3").assertExists()
        app.openModule("profile")
        library("follows", "v4")
        // Unfollowing the only followed video empties the follows list, so its empty message
        // appears.
        tap(hasTestTag("library-unfollow-v4"), "engagement-library-follows")
        message("本机列表为空。")
    }
}
