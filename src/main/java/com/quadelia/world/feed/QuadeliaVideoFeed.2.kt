package com.quadelia.world.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless: the selected stream is owned by the caller, and a tap only reports the new key
 * through onStreamChange.
 */
@Composable
private fun FeedHeader(
    stream: String,
    followedCount: Int,
    onStreamChange: (String) -> Unit,
    onOpenDirectory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Status bar inset comes before the 18/8 dp padding, so that padding is added below the inset
    // rather than overlapping it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 18.dp, vertical = 8.dp),
    ) {
        // 第一行：标题 + 目录入口
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(
                    text = "本草世界",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "药材视频 · 原生实片",
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = 11.sp,
                )
            }
            TextButton(onClick = onOpenDirectory) {
                Text(
                    text = "📚 一指知本草",
                    color = Color.White.copy(alpha = 0.95f),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 12.sp,
                )
            }
        }

        // 第二行：Tab 栏（横滑）
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tab keys are compared as exact strings; a stream value matching none of them leaves
            // no tab highlighted, and each key appears twice per line, so both copies must change
            // together.
            item { FeedTab(label = "本草视频", selected = stream == "quadelia_video") { onStreamChange("quadelia_video") } }
            // The count is appended to the label as is, so zero shows as "追体验 0".
            item { FeedTab(label = "追体验 $followedCount", selected = stream == "following") { onStreamChange("following") } }
            item { FeedTab(label = "本草短剧", selected = stream == "short_drama") { onStreamChange("short_drama") } }
            item { FeedTab(label = "今日最×", selected = stream == "today_top") { onStreamChange("today_top") } }
        }
    }
}

@Composable
private fun FeedTab(label: String, selected: Boolean, onClick: () -> Unit) {
    // 半透明玻璃丸形 Tab，选中时高亮
    val bg = if (selected) Color.White.copy(alpha = 0.95f) else Color.White.copy(alpha = 0.24f)
    val fg = if (selected) Color.Black else Color.White
    val fw = if (selected) FontWeight.Bold else FontWeight.Medium
    TextButton(onClick = onClick) {
        // Background is drawn before padding, so the pill shape also covers the 11/5 dp padding
        // around the label.
        Text(
            text         = label,
            color        = fg,
            fontWeight   = fw,
            fontSize     = 12.sp,
            modifier = Modifier
                .background(bg, CircleShape)
                .padding(horizontal = 11.dp, vertical = 5.dp),
        )
    }
}
