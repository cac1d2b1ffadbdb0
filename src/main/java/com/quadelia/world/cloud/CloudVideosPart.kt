/*
 * Shows the public cloud content straight from CloudStore's observable state. Entering composition
 * starts loadVideos once, and every button launches a suspend store call on the composition's
 * coroutine scope. What the store fills in decides what is drawn: the lists, their cursors, and
 * the detail maps keyed by publicId. A detail line appears under a row only once its map holds
 * that row's publicId. The private text builders at the end flatten each detail response into one
 * newline-joined string for a single Text.
 */
package com.quadelia.world.cloud

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The public, read-only cloud content of CloudStore: published videos and their search, a
 * creator's page, a video's evidence, knowledge and open procurement. Each load has its control
 * and each result its rows; the store's error shows under the controls. It sits inside a
 * scrolling column, so rows are plain lines.
 */
@Composable
internal fun ColumnScope.CloudVideosPart(store: CloudStore) {
    val scope = rememberCoroutineScope()
    // The block runs with the store as its receiver, so loadVideos() and the other calls inside
    // button lambdas resolve to store members. Loads run in the composition's scope and are
    // cancelled with it when this part leaves composition.
    fun load(block: suspend CloudStore.() -> Unit) { scope.launch { store.block() } }
    // Keyed on the store, so it runs once per store instance, not on recomposition; passing a
    // different store loads again.
    LaunchedEffect(store) { store.loadVideos() }
    VideosTitle("公开视频")
    OutlinedTextField(
        store.query,
        { store.query = it },
        label = { Text("搜索（留空为最新发布）") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("cloud-videos-query"),
    )
    OutlinedTextField(
        store.scope,
        { store.scope = it },
        label = { Text("范围：all / herb / creator / caption / category") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("cloud-videos-scope"),
    )
    Row {
        VideosButton("读取视频", "cloud-videos-load", store) { load { loadVideos() } }
        VideosButton("知识库", "cloud-knowledge-load", store) { load { loadKnowledge() } }
        VideosButton("采购需求", "cloud-procurement-load", store) { load { loadProcurement() } }
    }
    if (store.loading) VideosLine("读取中…", "cloud-videos-loading")
    store.error?.let { VideosLine(it, "cloud-videos-error") }

    store.creator?.let {
        VideosLine(
            "${it.name} @${it.handle}（账户 ${it.accountId}）｜粉丝 ${it.followerCount}｜${if (it.viewerFollowing) "已关注" else "未关注"}",
            "cloud-creator",
        )
    }
    store.videos.forEach { video ->
        VideosLine(
            "${video.herbName}｜${video.category}｜${video.caption}｜${video.author} ${video.creatorHandle}｜" +
                "赞 ${video.likeCount} 藏 ${video.saveCount} 评 ${video.commentCount}｜${video.publishedAt}",
            "cloud-video-${video.publicId}",
        )
        // The playback source is always listed and the cover only when it is non-null. runCatching
        // turns a path that mediaUrl throws on into that exception's message shown in place of the
        // URL, so one bad path does not break composition.
        VideosLine(
            listOfNotNull("播放" to video.preferredSource, video.cover?.let { "封面" to it })
                .joinToString("\n") { (label, path) -> "$label：" + runCatching { store.api.mediaUrl(path) }.getOrElse { e -> e.message } },
            "cloud-video-media-${video.publicId}",
        )
        Row {
            VideosButton("创作者主页", "cloud-video-creator-${video.publicId}", store) { load { loadCreator(video.creatorAccountId) } }
            VideosButton("证据", "cloud-video-evidence-${video.publicId}", store) { load { loadEvidence(video.publicId) } }
        }
        store.evidences[video.publicId]?.let { VideosLine(evidenceText(it), "cloud-evidence-${video.publicId}") }
    }
    // Shown only while the store holds a video cursor. A null nextCursor marks the last page, so
    // the button disappears there; the call passes reset = false instead of the default.
    if (store.videoCursor != null) VideosButton("下一页", "cloud-videos-more", store) { load { loadVideos(reset = false) } }

    if (store.knowledge.isNotEmpty()) VideosTitle("知识库")
    store.knowledge.forEach { item ->
        VideosLine(
            "${item.title}（${item.kind} v${item.versionNumber}）｜${item.summary}｜完整度 ${item.completenessScore} 证据 ${item.evidenceScore}｜${item.author}",
            "cloud-knowledge-${item.publicId}",
        )
        // Inside load, this is the store itself, passed along with the summary row whose detail is
        // wanted.
        VideosButton("详情", "cloud-knowledge-open-${item.publicId}", store) { load { loadKnowledgeDetail(this, item) } }
        store.knowledgeDetails[item.publicId]?.let { VideosLine(knowledgeText(it), "cloud-knowledge-detail-${item.publicId}") }
    }
    // Like the video pager, this appears only while knowledgeCursor is non-null.
    if (store.knowledgeCursor != null) VideosButton("更多知识", "cloud-knowledge-more", store) { load { loadKnowledge(reset = false) } }

    if (store.procurement.isNotEmpty()) VideosTitle("采购需求")
    store.procurement.forEach { request ->
        VideosLine(
            "${request.herbName}｜${request.specification}｜${request.quantity}${request.unit}｜${request.region ?: "不限产地"}｜" +
                "${request.buyerName}｜${request.status}",
            "cloud-procurement-${request.publicId}",
        )
        VideosButton("详情", "cloud-procurement-open-${request.publicId}", store) { load { loadProcurementDetail(request.publicId) } }
        store.procurementDetails[request.publicId]?.let { VideosLine(procurementText(it), "cloud-procurement-detail-${request.publicId}") }
    }
    if (store.procurementCursor != null) VideosButton("更多需求", "cloud-procurement-more", store) { load { loadProcurement(reset = false) } }
}

/**
 * A response with no evidence gives a single fixed line. Otherwise the lines are: the header, the
 * scores, the declared fields joined by ｜ with null ones dropped (so all-null fields leave an
 * empty line), one line per shot, then the boundary.
 */
private fun evidenceText(response: CloudEvidenceResponse): String {
    val e = response.evidence ?: return "该视频暂无证据"
    return (listOf(
        "证据 ${e.publicId}（${e.sourceKind}，第 ${e.revision} 版，${e.platformStatus}）：${e.statement}",
        "完整度 ${e.completenessScore} 证据 ${e.evidenceScore}",
        listOfNotNull(e.herbNameDeclared, e.originDeclared, e.processDeclared, e.sourceReference, e.captureContext).joinToString("｜"),
    ) + e.shots.map { "镜头 ${it.kind} @${it.sourceTimeMs}ms：${it.observation}" } + e.boundary).joinToString("\n")
}

/**
 * The lines are: the version header, the content fields, one line per earlier version, per
 * evidence item and per correction, then the boundary.
 */
private fun knowledgeText(detail: CloudKnowledgeDetail): String {
    val v = detail.version
    val c = v.content
    return (listOf(
        "${v.title} v${v.versionNumber}（${v.status}）：${v.summary}",
        "${c.nomenclature}｜${c.originClaim}｜${c.physicalObservation}｜${c.processClaim}｜${c.specification}｜${c.storage}｜${c.usageBoundary}",
    ) + detail.versions.map { "版本 v${it.versionNumber}（${it.status}）${it.changeNote}｜完整度 ${it.completenessScore} 证据 ${it.evidenceScore}" } +
        detail.evidence.map { "证据 ${it.title}（${it.kind}，${it.sourceLabel}，${it.platformStatus}）：${it.publisherStatement}" } +
        detail.corrections.map { "更正 ${it.fieldPath}：${it.currentText} → ${it.proposedText}（${it.reason}，${it.status}）" } +
        detail.boundary).joinToString("\n")
}

/**
 * Requirements come first, falling back to a fixed text when null. The collaboration line is added
 * only when one exists. Each event line is trimmed so missing parts leave no stray spaces: action
 * "create", fromStatus null, toStatus "open", note null gives "事件 create →open ", trimmed to "事件
 * create →open".
 */
private fun procurementText(detail: CloudProcurementDetail): String {
    val p = detail.permissions
    return (listOf(detail.request.requirements ?: "无附加要求") +
        detail.quotes.map {
            "报价 ${it.supplierName}：单价 ${it.unitPrice}，可供 ${it.availableQuantity}，总额 ${it.amount}，${it.leadTimeDays} 天，至 ${it.validUntil}（${it.status}）"
        } +
        listOfNotNull(detail.collaboration?.let { "合作 ${it.publicId}（${it.status}）${it.note ?: ""}" }) +
        detail.events.map { "事件 ${it.action} ${it.fromStatus ?: ""}→${it.toStatus ?: ""} ${it.note ?: ""}".trim() } +
        "权限：采购方 ${if (p.buyer) "是" else "否"}，供应方 ${if (p.supplier) "是" else "否"}，管理 ${if (p.admin) "是" else "否"}" +
        detail.boundary).joinToString("\n")
}

@Composable
private fun VideosTitle(text: String) {
    Text(text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun VideosButton(label: String, tag: String, store: CloudStore, onClick: () -> Unit) {
    // Every button in this part goes through here, so all of them are disabled while any store
    // load is in progress.
    TextButton(onClick, Modifier.testTag(tag), enabled = !store.loading) { Text(label) }
}

@Composable
private fun VideosLine(text: String, tag: String) {
    Text(text, color = Color.White.copy(alpha = .8f), fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.testTag(tag))
}
