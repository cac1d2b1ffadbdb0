package com.quadelia.world.cloud

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadelia.world.appRule
import com.quadelia.world.openModule
import com.quadelia.world.stubs.installAndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs V1, V2, V4, V5: the cloud's public part, opened from messages → trade → "真实云端". */
@RunWith(AndroidJUnit4::class)
class CloudVideosScreenTest {
    @get:Rule val app = appRule()

    @Before
    fun start() {
        installAndroidKeyStoreStandIn()
        CloudStandInServer.start()
    }

    private fun open() {
        app.openModule("messages")
        tap("messages-open-trade")
        tap("trade-tab-cloud")
    }

    // CloudStore runs one load at a time and its controls are disabled meanwhile.
    private fun tap(tag: String) {
        app.waitUntil(20_000) { app.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithTag(tag).performScrollTo().performClick()
        app.waitForIdle()
    }

    private fun tagStarts(prefix: String) =
        SemanticsMatcher("tag starts with $prefix") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }

    private fun rows(prefix: String) = app.onAllNodes(tagStarts(prefix)).fetchSemanticsNodes().size
    private fun waitFor(tag: String) = app.waitUntil(20_000) { app.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    private fun waitRows(prefix: String, n: Int) = app.waitUntil(20_000) { rows(prefix) == n }

    /** Uploads as account 2 and approves all but the last [pending]; returns the ids, oldest first. */
    private fun upload(herbs: List<String>, category: String, pending: Int = 0): List<String> = runBlocking {
        val token = NativeCloudApi(CloudStandInServer.baseUrl, { null }).exchange(CloudStandInServer.pairingCode(2)).token
        val api = NativeCloudApi(CloudStandInServer.baseUrl, { token })
        val bytes = ByteArray(64) { it.toByte() }
        herbs.map { herb ->
            val source = NativeVideoUploadSource("$herb.mp4", "video/mp4", bytes.size.toLong(), { bytes.inputStream() })
            api.uploadVideo(source, herb, category, "$herb 产地展示", {}).publicId
        }.also { ids -> ids.dropLast(pending).forEach(CloudStandInServer::approve) }
    }

    @Test
    fun `V1 published videos come ten a page, and an upload shows only once approved`() {
        val ids = upload((1..12).map { "批次$it" }, "分页展示", pending = 1)
        open()
        waitRows("cloud-video-vid-", 10)
        tap("cloud-videos-more")
        app.waitUntil(20_000) { app.onAllNodesWithTag("cloud-videos-more").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, rows("cloud-video-${ids.last()}"))
        assertEquals(1, rows("cloud-video-${ids.first()}"))
    }

    @Test
    fun `V2 search narrows by each scope`() {
        upload(listOf("远志", "远志"), "根茎类")
        open()
        app.onNodeWithTag("cloud-video-query").performScrollTo().performTextReplacement("远志")
        tap("cloud-video-scope")
        app.onNodeWithTag("cloud-video-scope").assertTextContains("范围：herb")
        tap("cloud-video-search")
        waitRows("cloud-video-vid-", 2)
        app.onNodeWithTag("cloud-video-query").performTextReplacement("根茎类")
        tap("cloud-video-search")
        app.waitUntil(20_000) { rows("cloud-video-vid-") == 0 }
        repeat(3) { tap("cloud-video-scope") }
        app.onNodeWithTag("cloud-video-scope").assertTextContains("范围：category")
        tap("cloud-video-search")
        waitRows("cloud-video-vid-", 2)
    }

    @Test
    fun `V4 knowledge lists entries and opens one with its versions, evidence and corrections`() {
        open()
        tap("cloud-knowledge-load")
        waitFor("cloud-knowledge-detail-kn-huangqi")
        tap("cloud-knowledge-detail-kn-huangqi")
        waitFor("cloud-knowledge-version-kn-huangqi")
        app.onNodeWithTag("cloud-knowledge-version-kn-huangqi").assertTextContains("储存：置通风干燥处", substring = true)
        assertEquals(2, rows("cloud-knowledge-ref"))
        assertEquals(1, rows("cloud-knowledge-evidence"))
        assertEquals(1, rows("cloud-knowledge-correction"))
    }

    @Test
    fun `V5 procurement lists open requests and opens one with quotes, collaboration, events and permissions`() {
        open()
        tap("cloud-procurement-load")
        waitFor("cloud-procurement-detail-pr-huangqi")
        tap("cloud-procurement-detail-pr-huangqi")
        waitFor("cloud-procurement-permissions-pr-huangqi")
        app.onNodeWithTag("cloud-procurement-permissions-pr-huangqi").assertTextContains("采购方 false", substring = true)
        assertEquals(1, rows("cloud-procurement-quote"))
        assertEquals(1, rows("cloud-procurement-collaboration"))
        assertEquals(2, rows("cloud-procurement-event"))
    }
}
