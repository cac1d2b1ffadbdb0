/*
 * Builds a Compose screen that lists the videos from `content` whose ids appear in `store.ids`.
 * The visible list is recomputed by filtering on every composition, so its order follows
 * `content.videos` rather than the order in the store. Each row becomes a `WatchLaterCard` that
 * shows the store's position number for that video. Removing one entry or clearing all of them
 * calls the store directly, while playing a video and going back are handed to the caller through
 * `onWatch` and `onBack`.
 */
package com.quadelia.world.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadelia.world.contracts.VerticalContent
import com.quadelia.world.contracts.VideoContent
import com.quadelia.world.operations.WatchLaterStore

@Composable
fun WatchLaterScreen(
    content: VerticalContent,
    store: WatchLaterStore,
    onWatch: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Videos kept in the store but missing from `content.videos` are dropped here. For example,
    // store ids {a, c, x} with content [a, b, c] give [a, c], so the header shows 2 even though
    // the store holds 3.
    val laterVideos = content.videos.filter { it.id in store.ids }
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .padding(18.dp)
            .testTag("watch-later-list"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header is a single list item, so it scrolls with the cards; its count is
        // `laterVideos.size`, not `store.count`.
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column {
                    Text("稍后再看", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    Text("仅保存在本机 · 最多 100 条 · 当前 ${laterVideos.size} 条", color = Color.White.copy(alpha = 0.58f), fontSize = 12.sp)
                }
                TextButton(onClick = onBack) { Text("返回", color = Color.White.copy(alpha = 0.76f)) }
            }
            // The clear button appears only when at least one stored id matched a video in
            // `content`; the bound reference `store::clear` takes no arguments.
            if (laterVideos.isNotEmpty()) TextButton(onClick = store::clear) { Text("清空", color = Color.White.copy(alpha = 0.7f)) }
        }
        // The empty state also shows when the store holds ids that match nothing in `content`.
        // Otherwise each card is keyed by video id, so removing a card keeps the state of the
        // other rows; `LazyColumn` throws if two videos share an id.
        if (laterVideos.isEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().height(360.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Icon(Icons.Outlined.BookmarkBorder, contentDescription = null, tint = Color.White.copy(alpha = 0.52f), modifier = Modifier.size(46.dp))
                    Text("收藏的短视频会出现在这里", color = Color.White.copy(alpha = 0.82f), fontSize = 15.sp)
                    TextButton(onClick = onBack) { Text("回到推荐流", color = Color.White) }
                    }
                }
            }
        } else items(laterVideos, key = { it.id }) { video ->
            WatchLaterCard(video, store.orderById[video.id], store.count, { onWatch(video.id) }) { store.remove(video.id) }
        }
    }
}

/**
 * `order` comes from `store.orderById` and is null when the id has no entry, in which case the
 * label prints "-". For example, an order of 3 with a handle of h gives "#3 · h". `onWatch` and
 * `onRemove` are already bound to this video's id by the caller.
 */
@Composable
private fun WatchLaterCard(video: VideoContent, order: Int?, count: Int, onWatch: () -> Unit, onRemove: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(58.dp, 42.dp)
                    .background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Outlined.PlayArrow, contentDescription = null, tint = Color.White.copy(alpha = 0.78f), modifier = Modifier.size(20.dp)) }
            // The weight gives the text column whatever width is left after the fixed 58dp
            // thumbnail and the 13dp spacing, so a long handle is cut off with an ellipsis instead
            // of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text("#${order ?: "-"} · ${video.creator.handle}", color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(video.watchProgressText, color = Color.White.copy(alpha = 0.56f), fontSize = 12.sp, maxLines = 1)
            }
        }
        // Both buttons use a weight of 1f, so they split the row width equally after the 9dp gap.
        // The 999dp corner radius is larger than half the 46dp height, which gives both buttons a
        // pill shape.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            Button(
                onClick = onWatch,
                modifier = Modifier
                    .weight(1f)
                    .height(46.dp),
                colors = ButtonDefaults.buttonColors(contentColor = Color.Black, containerColor = Color.White.copy(alpha = 0.84f)),
                shape = RoundedCornerShape(999.dp),
                elevation = null,
            ) { Text("立即观看") }
            // The `watch-later-remove` test tag lets UI tests find the remove button on each card.
            OutlinedButton(
                onClick = onRemove,
                modifier = Modifier
                    .weight(1f)
                    .height(46.dp)
                    .testTag("watch-later-remove"),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.45f)),
                shape = RoundedCornerShape(999.dp),
            ) { Text("移除") }
        }
    }
}
