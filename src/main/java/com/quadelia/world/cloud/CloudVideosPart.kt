package com.quadelia.world.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The public part of CloudWorkspaceScreen: CloudStore's loads, each with its control and its rows,
 * and CloudStore's error when a load fails. Media paths are resolved through CloudApi.mediaUrl.
 */
@Composable
internal fun ColumnScope.CloudVideosPart(store: CloudStore) {
    val scope = rememberCoroutineScope()
    val act: (suspend () -> Unit) -> Unit = { block -> scope.launch { block() } }
    LaunchedEffect(store) { store.loadVideos() }
    CloudTitle("公开视频")
    store.error?.let { CloudLine(it, "cloud-videos-error") }
    CloudSection("视频") {
        CloudField(store.query, { store.query = it }, "搜索", "cloud-video-query")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CloudAction("范围：${store.scope}", "cloud-video-scope", !store.loading) {
                store.scope = CloudApi.VIDEO_SEARCH_SCOPES.next(store.scope)
            }
            CloudAction("搜索", "cloud-video-search", !store.loading) { act { store.loadVideos() } }
        }
        store.creator?.let {
            CloudLine("创作者 ${it.name} ${it.handle}｜粉丝 ${it.followerCount}｜${if (it.viewerFollowing) "已关注" else "未关注"}", "cloud-video-creator")
        }
        store.videos.forEach { v ->
            CloudLine("${v.herbName}｜${v.category}｜${v.caption}｜${v.author}｜粉丝 ${v.followerCount}｜${runCatching { store.api.mediaUrl(v.preferredSource) }.getOrDefault(v.preferredSource)}", "cloud-video-${v.publicId}")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CloudAction("创作者", "cloud-video-creator-${v.publicId}", !store.loading) { act { store.loadCreator(v.creatorAccountId) } }
                CloudAction("证据", "cloud-video-evidence-${v.publicId}", !store.loading) { act { store.loadEvidence(v.publicId) } }
            }
            store.evidences[v.publicId]?.let { r ->
                val e = r.evidence
                CloudLine(
                    if (e == null) "暂无证据记录" else "证据：${e.statement}｜完整度 ${e.completenessScore}｜证据分 ${e.evidenceScore}｜${e.platformStatus}｜" +
                        e.shots.joinToString("；") { "${it.kind}@${it.sourceTimeMs}ms ${it.observation}" },
                    "cloud-evidence-${v.publicId}",
                )
            }
        }
        if (store.videoCursor != null) CloudAction("下一页", "cloud-videos-more", !store.loading) { act { store.loadVideos(reset = false) } }
    }
    CloudSection("知识库") {
        CloudAction("读取知识库", "cloud-knowledge-load", !store.loading) { act { store.loadKnowledge() } }
        store.knowledge.forEach { k ->
            CloudLine("${k.title}｜v${k.versionNumber}｜${k.summary}｜完整度 ${k.completenessScore}｜证据 ${k.evidenceScore}｜${k.author}", "cloud-knowledge-${k.publicId}")
            CloudAction("详情", "cloud-knowledge-detail-${k.publicId}", !store.loading) { act { loadKnowledgeDetail(store, k) } }
            store.knowledgeDetails[k.publicId]?.let { d ->
                CloudLine("当前 v${d.record.currentVersionNumber ?: d.version.versionNumber}｜${d.record.status}｜储存：${d.version.content.storage}", "cloud-knowledge-version-${k.publicId}")
                d.versions.forEach { CloudLine("版本 v${it.versionNumber}｜${it.status}｜${it.changeNote}", "cloud-knowledge-ref") }
                d.evidence.forEach { CloudLine("证据：${it.title}｜${it.sourceLabel}｜${it.platformStatus}", "cloud-knowledge-evidence") }
                d.corrections.forEach { CloudLine("纠错：${it.fieldPath}｜${it.proposedText}｜${it.status}", "cloud-knowledge-correction") }
            }
        }
        if (store.knowledgeCursor != null) CloudAction("更多知识", "cloud-knowledge-more", !store.loading) { act { store.loadKnowledge(reset = false) } }
    }
    CloudSection("采购需求") {
        CloudAction("读取采购需求", "cloud-procurement-load", !store.loading) { act { store.loadProcurement() } }
        store.procurement.forEach { r ->
            CloudLine("${r.herbName}｜${r.specification}｜${r.quantity}${r.unit}｜${r.status}｜${r.buyerName}", "cloud-procurement-${r.publicId}")
            CloudAction("详情", "cloud-procurement-detail-${r.publicId}", !store.loading) { act { store.loadProcurementDetail(r.publicId) } }
            store.procurementDetails[r.publicId]?.let { d ->
                d.quotes.forEach { CloudLine("报价：${it.supplierName}｜${it.unitPrice}×${it.availableQuantity}=${it.amount}｜${it.status}${if (it.viewerOwn) "｜我的报价" else ""}", "cloud-procurement-quote") }
                d.collaboration?.let { CloudLine("合作：${it.publicId}｜${it.status}", "cloud-procurement-collaboration") }
                d.events.forEach { CloudLine("记录：${it.action} ${it.fromStatus ?: "—"} → ${it.toStatus ?: "—"}", "cloud-procurement-event") }
                CloudLine("权限：采购方 ${d.permissions.buyer}｜供应方 ${d.permissions.supplier}｜管理 ${d.permissions.admin}", "cloud-procurement-permissions-${r.publicId}")
            }
        }
        if (store.procurementCursor != null) CloudAction("更多采购", "cloud-procurement-more", !store.loading) { act { store.loadProcurement(reset = false) } }
    }
}
