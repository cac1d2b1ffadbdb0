package com.quadelia.world.operations

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.quadelia.world.contracts.OperationDraft
import com.quadelia.world.contracts.OperationDraftFactory
import com.quadelia.world.contracts.OperationDraftPolicy

@Composable
private fun DraftEditor(
    seed: DraftEditorSeed,
    policy: OperationDraftPolicy,
    onCancel: () -> Unit,
    onSave: (OperationDraft) -> Unit,
    onError: (String) -> Unit
) {
    // Keyed on seed, so a new seed discards unsaved edits and reloads its values, while
    // recompositions with an equal seed keep what was typed.
    var title by remember(seed) { mutableStateOf(seed.title) }
    var specification by remember(seed) { mutableStateOf(seed.specification) }
    var quantity by remember(seed) { mutableStateOf(seed.quantity) }
    var region by remember(seed) { mutableStateOf(seed.region) }
    var note by remember(seed) { mutableStateOf(seed.note) }
    OperationCard {
        Text(seed.heading, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("不填写电话、微信、邮箱、详细地址、证件、病情或支付信息。", color = Color.White.copy(alpha = .6f), fontSize = 11.sp, lineHeight = 17.sp)
        // take() caps each field even when longer text is pasted, so state never exceeds the limit
        // also passed to the field.
        OperationTextField(title, { title = it.take(60) }, "药材或事项名称", 60)
        OperationTextField(specification, { specification = it.take(160) }, "规格、观察或核对要求", 160)
        OperationTextField(quantity, { quantity = it.take(30) }, "数量（土地与场地可留空）", 30)
        OperationTextField(region, { region = it.take(40) }, "城市或地区，不填详细地址", 40)
        OperationTextField(note, { note = it.take(240) }, "补充说明与待人工复核事项", 240, 4)
        OperationPrimaryButton("仅保存到本机") {
            // The factory rejects drafts that break the policy; its message is shown to the user.
            runCatching {
                // Kind and target come from the seed and cannot be edited; the other values are
                // passed as typed, untrimmed.
                OperationDraftFactory.create(policy, seed.kind, seed.targetId, title, specification, quantity, region, note)
            }.fold(onSave, { onError(it.message ?: "草稿内容不合规") })
        }
        TextButton(onClick = onCancel) { Text("取消", color = Color.White.copy(alpha = .72f)) }
    }
}
