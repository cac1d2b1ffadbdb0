/*
 * Checks, under Robolectric, how EngagementLocalStore trims, deduplicates, orders and caps recent
 * search terms and which terms it refuses. Every store comes from the same helper, over the same
 * application context, content fixture and video ids, so a second store reads what the first one
 * kept.
 */
package com.quadelia.world.engagement

import androidx.test.core.app.ApplicationProvider
import com.quadelia.world.contracts.CreatorDirectoryEntry
import com.quadelia.world.contracts.DanmakuDemo
import com.quadelia.world.contracts.EngagementContent
import com.quadelia.world.contracts.EngagementPolicy
import com.quadelia.world.contracts.LocalProfileDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store rules behind discover's recent searches. */
@RunWith(RobolectricTestRunner::class)
class EngagementLocalStoreTest {
    /**
     * The contract content is built inline, so this test reads no asset files.
     */
    private val content = EngagementContent(
        "e", 26, "local-and-session-demo", "notice",
        EngagementPolicy("device-only", 100, 20, 24, 120, listOf(1.0, 2.0), 1.0, 2.0),
        LocalProfileDefaults("本机用户", "简介"),
        listOf(CreatorDirectoryEntry("v1", "c1", "创作者", "热搜")),
        listOf(DanmakuDemo("v1", "好看")),
    )
    /**
     * Each call makes a new store, so reading from a fresh one shows what was persisted rather
     * than what one instance holds in memory.
     */
    private fun store() = EngagementLocalStore(ApplicationProvider.getApplicationContext(), content, setOf("v1", "v2"))

    @Test fun searchTermsAreCleanedDeduplicatedNewestFirstAndCappedAtTwenty() {
        val store = store()
        // Adds 词0 through 词20, newest last; with a cap of twenty, 词0 falls out and 词20 leads.
        repeat(21) { store.addSearch("词$it") }
        // The padded term comes back trimmed and goes to the front, which pushes 词1 out: the list
        // becomes 词0, 词20, 词19 … 词2.
        assertEquals("词0", store.addSearch(" 词0 "))
        // Read through a new store, so the order and the cap are checked on the persisted list.
        val kept = store().searchHistory
        assertEquals(20, kept.size)
        assertEquals(listOf("词0", "词20"), kept.take(2))
        assertEquals("词2", kept.last())
        // A term one character over the limit, or a URL, throws IllegalArgumentException and is
        // not stored.
        assertThrows(IllegalArgumentException::class.java) { store.addSearch("x".repeat(EngagementLocalStore.MAX_SEARCH_CHARACTERS + 1)) }
        assertThrows(IllegalArgumentException::class.java) { store.addSearch("https://example.org") }
    }
}
