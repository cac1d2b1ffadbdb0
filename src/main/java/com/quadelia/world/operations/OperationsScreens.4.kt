package com.quadelia.world.operations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadelia.world.contracts.FacilityProfile

// Facility card: a facility's descriptive texts, a checklist of toggles, and the draft and
// brain action buttons.
@Composable
private fun FacilityCard(
    facility: FacilityProfile,
    checked: Set<String>,
    onToggle: (String) -> Unit,
    onDraft: () -> Unit,
    onBrain: () -> Unit,
) {
    // The card only renders and forwards events; saving the draft and opening the browser belong
    // to onDraft and onBrain.
    OperationCard {
        Text(
            text = "${facility.kind} · 虚构结构演示",
            color = Color.White.copy(alpha = 0.50f),
            fontSize = 11.sp,
        )
        Text(
            text = facility.name,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = facility.location,
            color = Color.White.copy(alpha = 0.70f),
            fontSize = 13.sp,
        )
        Text(
            text = "协同方向：${facility.intent}",
            color = Color.White.copy(alpha = 0.68f),
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        Text(
            text = "面积、租金、可租状态、设备、消防环保和合同均须线下核验；页面不撮合真实租赁。",
            color = Color.White.copy(alpha = 0.58f),
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
        // Ids join the facility id with the 1-based position, so the first check of facility "f1"
        // is "f1:check-1". The prefix keeps one shared checked set from mixing facilities, but
        // reordering or inserting checks moves existing ids onto different titles.
        facility.checks.forEachIndexed { index, title ->
            val checkId = "${facility.id}:check-${index + 1}"
            // The whole row toggles, not just the box. The card keeps no state, so the caller must
            // flip the id in checked before the tick changes.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onToggle(checkId) }
                    .padding(vertical = 4.dp),
            ) {
                // The row click and the box both call onToggle with the same id, so a tap toggles
                // once whichever target handles it.
                Checkbox(
                    checked = checkId in checked,
                    onCheckedChange = { onToggle(checkId) },
                    colors = CheckboxDefaults.colors(
                        checkedColor = Color.White,
                        uncheckedColor = Color.White.copy(alpha = 0.65f),
                        checkmarkColor = Color.Black,
                    ),
                )
                Text(
                    text = title,
                    color = Color.White.copy(alpha = 0.82f),
                    fontSize = 12.sp,
                )
            }
        }
        Text(
            text = "本机勾选不等于资质、消防环保、场地或合同核验通过。",
            color = Color.White.copy(alpha = 0.52f),
            fontSize = 11.sp,
        )
        OperationPrimaryButton(
            label = "保存场地协同意向草稿",
            onClick = onDraft,
        )
        TextButton(onClick = onBrain) {
            Text(
                text = "浏览器核对官方资料",
                color = Color.White.copy(alpha = 0.62f),
                fontSize = 12.sp,
            )
        }
    }
}
