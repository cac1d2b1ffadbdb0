/*
 * Exercises the cloud video, knowledge and procurement lists against the local server that
 * CloudStandInServer runs. A lazy companion fixture builds the test data once per JVM: it pairs
 * account 2, uploads and approves eleven videos, the last one with evidence, and seeds eleven
 * knowledge entries and eleven procurement requests. That puts every list over one page of ten.
 * Each test opens feed → trade → cloud and waits for the loading tag to clear. pageThrough then
 * follows "more" to the end and checks that no row repeats. V6 renders CloudVideosPart alone over
 * a store aimed at an unreachable address and checks each load path's error.
 */
package com.quadelia.world.cloud

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadelia.world.appRule
import com.quadelia.world.stubs.installAndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs V1-V6: the cloud videos part, opened from the feed → trade → "真实云端", against the stand-in. */
@RunWith(AndroidJUnit4::class)
class CloudVideosTest {
    @get:Rule val app = appRule()

    companion object {
        /** Account 2's session, eleven approved videos (the last with evidence), and eleven more knowledge entries and requests. */
        val seeded: Pair<NativeCloudApi, List<String>> by lazy {
            // start() also returns the base URL, so this single call both launches the server and
            // supplies the address.
            val base = CloudStandInServer.start()
            runBlocking {
                // The first client has no token yet and only exchanges the pairing code; the
                // second reads the token it returns.
                val token = NativeCloudApi(base, { null }).exchange(CloudStandInServer.pairingCode(2)).token
                val api = NativeCloudApi(base, { token })
                // Names end in 1 to 11, so "三七11" and "开箱11" match only the last video, which is
                // the one approved with evidence.
                val ids = (1..11).map { upload(api, "三七$it", "根茎类", "文山三七开箱$it").also { id ->
                    CloudStandInServer.approve(id, if (it < 11) null else
                        """{"statement":"产地自拍","shots":[{"kind":"close_up","sourceTimeMs":1200,"observation":"断面灰绿"}]}""")
                } }
                // Knowledge is owned by account 1 and procurement is bought by account 3, both
                // added through the admin seed entry.
                CloudStandInServer.seed(
                    """{"knowledge":[${(1..11).joinToString(",") { """{"kind":"herb","ownerAccountId":1,"versions":[{"title":"条目$it","summary":"摘要","changeNote":"首发","content":{"nomenclature":"名","originClaim":"","physicalObservation":"","processClaim":"","specification":"","storage":"","usageBoundary":""}}]}""" }}],
                       "procurement":[${(1..11).joinToString(",") { """{"buyerAccountId":3,"herbName":"需求$it","specification":"统货","quantity":"10","unit":"kg"}""" }}]}""",
                )
                api to ids
            }
        }

        suspend fun upload(api: NativeCloudApi, herb: String, category: String, caption: String) =
            api.uploadVideo(NativeVideoUploadSource("v.mp4", "video/mp4", 4) { "mp4!".byteInputStream() }, herb, category, caption) {}.publicId
    }

    @Before
    fun openVideos() {
        installAndroidKeyStoreStandIn()
        // Reading seeded forces the fixture to be built before the first tap.
        seeded
        tap("feed-trade-v1")
        tap("trade-tab-cloud")
        // The loading tag clears once the first fetch has finished, so later checks see its rows.
        until { !has("cloud-videos-loading") }
    }

    private fun tap(tag: String) {
        app.onNodeWithTag(tag).performScrollTo().performClick()
        app.waitForIdle()
    }

    private fun load(tag: String) {
        tap(tag)
        until { !has("cloud-videos-loading") }
    }

    /**
     * The 20-second limit covers server round trips.
     */
    private fun until(condition: () -> Boolean) = app.waitUntil(20_000, condition)
    private fun has(tag: String) = app.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    private fun search(query: String, scope: String) {
        app.onNodeWithTag("cloud-videos-query").performScrollTo().performTextReplacement(query)
        app.onNodeWithTag("cloud-videos-scope").performScrollTo().performTextReplacement(scope)
        load("cloud-videos-load")
    }

    /**
     * Returns the full tags, so callers can look for exact ids among them.
     */
    private fun tags(prefix: String) = app.onAllNodes(SemanticsMatcher("tag $prefix") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true
    }).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag] }

    /** Pages with "more" to the end; every row shows once. */
    private fun pageThrough(rowPrefix: String, more: String): List<String> {
        // The first load shows exactly one page of 10 rows.
        assertEquals(10, tags(rowPrefix).size)
        while (has(more)) load(more)
        // A row seen on two pages would make the set smaller than the list.
        return tags(rowPrefix).also { assertEquals(it.toSet().size, it.size) }
    }

    @Test
    fun `V1 published videos page by page, and an upload shows only once approved`() {
        val pending = runBlocking { upload(seeded.first, "待审黄精", "根茎类", "黄精待审") }
        load("cloud-videos-load")
        // An upload that has not been approved is expected to be missing even after a reload.
        assertTrue(!has("cloud-video-$pending"))
        CloudStandInServer.approve(pending)
        load("cloud-videos-load")
        assertTrue(has("cloud-video-$pending"))
        // The media text is expected under baseUrl/api/videos/<id>/.
        app.onNodeWithTag("cloud-video-media-$pending").assertTextContains("${CloudStandInServer.baseUrl}/api/videos/$pending/", substring = true)
        val all = pageThrough("cloud-video-media-", "cloud-videos-more")
        // At least 12 rows: the 11 seeded videos plus the one approved above.
        assertTrue(all.size >= 12 && seeded.second.all { "cloud-video-media-$it" in all })
    }

    @Test
    fun `V2 search by each scope, and an unknown scope gives its message`() {
        // Each scope and query pair is expected to include the last seeded video.
        listOf("all" to "岷山", "herb" to "三七11", "creator" to "minshan", "caption" to "开箱11", "category" to "根茎").forEach { (scope, query) ->
            search(query, scope)
            assertTrue(scope, has("cloud-video-${seeded.second.last()}"))
        }
        // A caption word searched in the herb scope must miss, which shows that the scope limits
        // the fields matched.
        search("开箱11", "herb")
        assertTrue(!has("cloud-video-${seeded.second.last()}"))
        // "price" is not a supported scope, so the error node replaces the rows.
        search("三七", "price")
        app.onNodeWithTag("cloud-videos-error").assertTextContains("不支持的云端搜索范围")
    }

    @Test
    fun `V3 a creator's page with its followers, and a video's evidence`() {
        val video = seeded.second.last()
        load("cloud-video-creator-$video")
        // The follower count is read from the creator card so the later check is relative and
        // holds whatever count was there before.
        val before = Regex("粉丝 (\\d+)").find(app.onNodeWithTag("cloud-creator").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString())!!.groupValues[1].toInt()
        assertTrue(has("cloud-video-media-$video"))
        assertTrue(pageThrough("cloud-video-media-", "cloud-videos-more").containsAll(seeded.second.map { "cloud-video-media-$it" }) && has("cloud-creator"))
        runBlocking {
            // Account 1 requests to follow account 2 through the API, not the UI.
            val token = NativeCloudApi(CloudStandInServer.baseUrl, { null }).exchange(CloudStandInServer.pairingCode(1)).token
            NativeCloudApi(CloudStandInServer.baseUrl, { token }).requestFollow(2)
        }
        load("cloud-video-creator-$video")
        // Reloading the creator page is expected to show exactly one more follower.
        app.onNodeWithTag("cloud-creator").assertTextContains("粉丝 ${before + 1}", substring = true)
        load("cloud-video-evidence-$video")
        app.onNodeWithTag("cloud-evidence-$video").assertTextContains("产地自拍", substring = true)
            .assertTextContains("断面灰绿", substring = true)
    }

    @Test
    fun `V4 knowledge page by page, and an entry's versions, evidence and corrections`() {
        load("cloud-knowledge-load")
        // At least 13 entries: the 11 seeded plus at least two from the server's own seed,
        // including kn-huangqi.
        assertTrue(pageThrough("cloud-knowledge-open-", "cloud-knowledge-more").size >= 13)
        load("cloud-knowledge-open-kn-huangqi")
        app.onNodeWithTag("cloud-knowledge-detail-kn-huangqi").assertTextContains("黄芪 v2", substring = true)
            .assertTextContains("版本 v1（published）首次发布", substring = true)
            .assertTextContains("证据 产地种植记录", substring = true)
            .assertTextContains("更正 content.specification：统货 → 统货，直径0.8厘米以上", substring = true)
    }

    @Test
    fun `V5 open procurement page by page, and a request's quotes, collaboration, events and permissions`() {
        load("cloud-procurement-load")
        assertTrue(pageThrough("cloud-procurement-open-", "cloud-procurement-more").size >= 13)
        load("cloud-procurement-open-pr-huangqi")
        app.onNodeWithTag("cloud-procurement-detail-pr-huangqi").assertTextContains("报价 岷山饮片厂：单价 56", substring = true)
            .assertTextContains("合作 co-huangqi（confirmed）", substring = true)
            .assertTextContains("事件 quote_accept open→open 采用岷山报价", substring = true)
            .assertTextContains("权限：采购方 否，供应方 否，管理 否", substring = true)
    }

    @Test
    fun `V6 with the cloud unreachable each load shows its error instead of rows`() {
        // A store loaded from the reachable server supplies real rows and cursors for the failing
        // store to reuse.
        val live = CloudStore(CloudApi(CloudStandInServer.baseUrl))
        runBlocking { live.loadVideos(); live.loadKnowledge(); live.loadProcurement() }
        // Port 1 on localhost is expected to refuse connections, so every call through this store
        // fails.
        val store = CloudStore(CloudApi("https://localhost:1"))
        // The activity's content is replaced with CloudVideosPart alone, so no other screen
        // touches the store.
        app.runOnUiThread { app.activity.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { CloudVideosPart(store) } } }
        until { has("cloud-videos-error") }
        assertTrue(tags("cloud-video-media-").isEmpty())
        val video = live.videos.first().publicId
        fun fails(tag: String) {
            // The error is cleared before each load, so the wait sees a new error from that load
            // and not the previous one.
            app.runOnIdle { store.error = null }
            load(tag)
            until { has("cloud-videos-error") }
        }
        app.runOnIdle { store.query = "三七" }
        fails("cloud-videos-load")
        // The live rows and cursors are copied in, so the more, creator, evidence and detail
        // buttons exist to be tapped.
        app.runOnIdle {
            store.videos = live.videos; store.videoCursor = live.videoCursor
            store.knowledge = live.knowledge; store.knowledgeCursor = live.knowledgeCursor
            store.procurement = live.procurement; store.procurementCursor = live.procurementCursor
        }
        listOf("cloud-videos-more", "cloud-video-creator-$video", "cloud-video-evidence-$video", "cloud-knowledge-more",
            "cloud-knowledge-open-kn-huangqi", "cloud-procurement-more", "cloud-procurement-open-pr-huangqi").forEach(::fails)
        // After the failed loads, no detail node may appear.
        listOf("cloud-creator", "cloud-evidence-$video", "cloud-knowledge-detail-kn-huangqi", "cloud-procurement-detail-pr-huangqi")
            .forEach { assertTrue(it, !has(it)) }
        // The list loads themselves are expected to fail in the same way.
        fails("cloud-knowledge-load")
        fails("cloud-procurement-load")
    }
}
