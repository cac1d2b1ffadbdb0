package com.quadelia.world.operations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadelia.world.contracts.IndustryBase

// Lays out a plot's details, its farm activities and its action buttons.
@Composable
private fun PlotCard(
    base: IndustryBase,
    onDraft: () -> Unit,
    onBrain: () -> Unit,
) {
    OperationCard {
        Text("土地结构演示 · ${base.landscape}", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
        Text("${base.herb}｜${base.name}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(base.location, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
        Text("${base.plot.id} · ${base.plot.label}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(base.plot.terrain, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
        // Both notes share one dimmed style, so they read as secondary to the plot heading.
        Text(base.archiveNote, color = Color.White.copy(alpha = 0.62f), fontSize = 12.sp, lineHeight = 18.sp)
        Text(base.plot.note, color = Color.White.copy(alpha = 0.62f), fontSize = 12.sp, lineHeight = 18.sp)
        // Each activity gets its own tinted row in list order; an empty list shows no rows, and
        // the buttons below still appear.
        base.activities.forEach { activity ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.05f))
                    .padding(10.dp),
            ) {
                // Every row ends with the same fixed demo label, whatever the record holds.
                Text("${activity.date} · ${activity.title} · 演示记录", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(activity.detail, color = Color.White.copy(alpha = 0.58f), fontSize = 11.sp, lineHeight = 17.sp)
            }
        }
        // Both actions go to the caller's callbacks; this card keeps no state of its own.
        OperationPrimaryButton("保存土地观察草稿", onDraft)
        TextButton(onClick = onBrain) { Text("去天工任务编制", color = Color(0xFF65612F)) }
    }
}
