/*
 * Holds Compose-observable state for browsing cloud videos, creator pages, knowledge entries and
 * open procurement requests, with a next-page cursor per list and detail maps keyed by publicId.
 * Every load goes through run, which shares one loading flag, so a call made while any other load
 * runs is dropped, not queued. List loads either restart from the first page or append the page
 * for the stored cursor, where a null cursor means no further page. loadVideos reads query and
 * scope when it runs, so they must be set before it.
 */
package com.quadelia.world.cloud

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException

internal class CloudStore(val api: CloudApi) {
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var query by mutableStateOf("")
    var scope by mutableStateOf("all")
    var videos by mutableStateOf<List<CloudVideo>>(emptyList())
    var videoCursor by mutableStateOf<String?>(null)
    /**
     * When non-null, videos holds this creator's page instead of the general feed or search
     * results.
     */
    var creator by mutableStateOf<CloudCreator?>(null)
    var evidences by mutableStateOf<Map<String, CloudEvidenceResponse>>(emptyMap())
    var knowledge by mutableStateOf<List<CloudKnowledgeSummary>>(emptyList())
    var knowledgeCursor by mutableStateOf<String?>(null)
    var knowledgeDetails by mutableStateOf<Map<String, CloudKnowledgeDetail>>(emptyMap())
    var procurement by mutableStateOf<List<CloudProcurementRequest>>(emptyList())
    var procurementCursor by mutableStateOf<String?>(null)
    var procurementDetails by mutableStateOf<Map<String, CloudProcurementDetail>>(emptyMap())

    // Skips the call while another load is running; failures end up in error, while a cancelled
    // caller's cancellation is passed on.
    private suspend fun run(block: suspend () -> Unit) {
        if (loading) return
        loading = true
        error = null
        try {
            block()
        } catch (error: Throwable) {
            // Cancellation is rethrown so the coroutine still stops; finally still clears loading.
            if (error is CancellationException) throw error
            // A failure with no message falls back to a fixed text.
            this.error = error.message ?: "云端读取失败，请检查网络后手动重试"
        } finally {
            loading = false
        }
    }

    suspend fun loadVideos(reset: Boolean = true) {
        run {
            val cursor = if (reset) null else videoCursor
            // Paging with a null cursor means the last page was reached; state stays unchanged,
            // though run has already cleared error.
            if (!reset && cursor == null) return@run
            // Paging on from a creator's page asks that creator's endpoint, which gave the cursor.
            val shownCreator = creator.takeUnless { reset }
            val page = when {
                // The creator response is reduced to a plain page, dropping its creator field.
                shownCreator != null -> api.creator(shownCreator.accountId, cursor).let { CloudVideoPage(it.items, it.nextCursor) }
                query.isBlank() -> api.published(cursor)
                else -> api.search(query, scope, cursor)
            }
            // Appending keeps the first copy of each publicId, e.g. [a, b] plus [b, c] gives [a,
            // b, c].
            videos = if (reset) page.items else (videos + page.items).distinctBy { it.publicId }
            videoCursor = page.nextCursor
            // A reset clears creator, which marks the list as the general feed again.
            if (reset) creator = null
        }
    }

    suspend fun loadCreator(accountId: Long) {
        run {
            // No cursor is passed, so this fetches the creator's first page and replaces any
            // earlier feed or search list.
            val page = api.creator(accountId)
            creator = page.creator
            videos = page.items
            videoCursor = page.nextCursor
        }
    }

    suspend fun loadEvidence(publicId: String) {
        run {
            // A new map is assigned so Compose sees the change; reloading an id overwrites its
            // entry.
            evidences = evidences + (publicId to api.evidence(publicId))
        }
    }

    suspend fun loadKnowledge(reset: Boolean = true) {
        run {
            val cursor = if (reset) null else knowledgeCursor
            if (!reset && cursor == null) return@run
            val page = api.knowledge(cursor = cursor)
            knowledge = if (reset) page.items else (knowledge + page.items).distinctBy { it.publicId }
            knowledgeCursor = page.nextCursor
        }
    }

    suspend fun loadKnowledgeDetail(publicId: String) {
        run {
            knowledgeDetails = knowledgeDetails + (publicId to api.knowledgeDetail(publicId))
        }
    }

    suspend fun loadProcurement(reset: Boolean = true) {
        run {
            val cursor = if (reset) null else procurementCursor
            if (!reset && cursor == null) return@run
            val page = api.procurementOpen(cursor = cursor)
            procurement = if (reset) page.items else (procurement + page.items).distinctBy { it.publicId }
            procurementCursor = page.nextCursor
        }
    }

    suspend fun loadProcurementDetail(publicId: String) {
        run {
            procurementDetails = procurementDetails + (publicId to api.procurementDetail(publicId))
        }
    }
}
