package com.quadelia.world.engagement

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadelia.world.contracts.NativeExpansionContent

/**
 * Shows the local demo batches (verification and trace) under the panel's kind. The caller owns
 * which panel is open: the panel reports the next panel key through onPanelChange, null to close.
 */
@Composable
fun NativeBatchActionPanel(
    kind: String,
    expansion: NativeExpansionContent,
    tag: String,
    onPanelChange: (String?) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().background(Color.White.copy(alpha = .08f)).padding(12.dp).testTag(tag),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(if (kind == "voice") "语音语境 · 本机演示批次" else "本机演示批次", color = Color.White, fontWeight = FontWeight.SemiBold)
        // realModel is false in the local data mode: nothing is sent to a speech or language model.
        if (!expansion.policies.realModel) Text("未接入真实语音或模型服务，只展示本机批次记录。", color = Color.White.copy(alpha = .62f), fontSize = 12.sp)
        expansion.demoBatches.forEach { batch ->
            Text("${batch.id} · ${batch.verification}", color = Color.White, fontSize = 13.sp)
            Text(batch.trace.joinToString(" → "), color = Color.White.copy(alpha = .62f), fontSize = 12.sp)
        }
        TextButton({ onPanelChange(null) }, modifier = Modifier.testTag("$tag-close")) { Text("收起") }
    }
}
