package com.quadelia.world.operations

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.quadelia.world.contracts.OperationDraft

// Lays out locally saved operation drafts, or an empty-state message when there are none.
@Composable
private fun DraftList(drafts: List<OperationDraft>, emptyText: String, onDelete: (String) -> Unit) {
    // With no drafts only the empty-state text is drawn; returning skips the card loop.
    if (drafts.isEmpty()) {
        Text(emptyText, color = Color.White.copy(alpha = 0.58f), fontSize = 13.sp)
        return
    }
    drafts.forEach { draft ->
        OperationCard {
            Text("本机草稿 · ${draftKindLabel(draft.kind)}", color = Color.White.copy(alpha = 0.52f), fontSize = 11.sp)
            Text(draft.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (draft.specification.isNotBlank()) {
                Text(draft.specification, color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp)
            }
            // Blank parts are dropped before joining, so a single filled field shows without a
            // stray separator: quantity "5" with a blank region gives "5".
            if (draft.quantity.isNotBlank() || draft.region.isNotBlank()) {
                Text(
                    listOf(draft.quantity, draft.region).filter { it.isNotBlank() }.joinToString(" · "),
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 12.sp
                )
            }
            Text(draft.note, color = Color.White.copy(alpha = 0.62f), fontSize = 12.sp, lineHeight = 18.sp)
            Text("未发送 · 未公开 · 未同步服务器", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // Deletion is keyed by draftId, not title, so drafts sharing a title are removed
            // separately.
            TextButton(onClick = { onDelete(draft.draftId) }) {
                Text("删除草稿", color = Color.White.copy(alpha = 0.7f))
            }
        }
    }
}
