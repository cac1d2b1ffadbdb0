package com.quadelia.world.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadelia.world.contracts.ExperienceMatrix

/**
 * The footer line showing the matrix snapshot date and the note that integration is
 * not device acceptance.
 */
@Composable
internal fun ExperienceMatrixFooter(matrix: ExperienceMatrix) {
    Text("快照：${matrix.snapshotDate}。已接入不等于已完成真机验收；真实服务仍须合规接入。", color = Color.White.copy(alpha = .42f), fontSize = 10.sp, modifier = Modifier.padding(vertical = 12.dp))
}
