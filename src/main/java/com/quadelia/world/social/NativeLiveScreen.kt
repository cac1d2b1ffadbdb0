/*
 * Renders one scrolling list of live rooms from SocialContent, and finds each room's video in
 * VerticalContent by id for its subtitle. The follow and reminder sets are read from
 * SocialLocalStore into remembered state. Each tap replaces that state with the set the store's
 * toggle returns, so the buttons redraw from what the store reports. Comments are filtered per
 * room out of one shared list, but every room shows the same gift labels. The brain button hands
 * the caller a BrainTaskSeed tagged "live" with the room's id and title.
 */
package com.quadelia.world.social

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadelia.world.contracts.BrainTaskSeed
import com.quadelia.world.contracts.SocialContent
import com.quadelia.world.contracts.VerticalContent

/**
 * The demo live rooms: each is drawn in its layout's number of camera tiles, with its comments and
 * the gift labels. Follows and reminders are kept by the store; nothing is streamed.
 */
@Composable
fun NativeLiveScreen(
    content: VerticalContent,
    social: SocialContent,
    store: SocialLocalStore,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onOpenBrain: (BrainTaskSeed) -> Unit,
) {
    // remember has no keys, so the store is read once while the screen stays composed. A change
    // made elsewhere shows up only after the screen leaves and returns.
    val follows = remember { mutableStateOf(store.followedRooms()) }
    val reminders = remember { mutableStateOf(store.reminders()) }
    // statusBarsPadding runs before the 18dp padding, so the header stays clear of the status bar.
    // The testTag strings here and below are lookup handles for tests.
    LazyColumn(modifier.fillMaxSize().background(Color.Black).statusBarsPadding().padding(18.dp).testTag("native-live"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White), modifier = Modifier.border(1.dp, Color.White)) { Text("返回", fontWeight = FontWeight.Bold) }
                // The weighted spacer pushes the title to the far edge, away from the back button.
                Spacer(Modifier.weight(1f))
                Text("直播", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        item { Text(social.notice, color = SocialMuted, fontSize = 12.sp) }
        // Rooms are keyed by id so each item keeps its identity when the list changes. LazyColumn
        // throws on duplicate keys, so room ids must be unique.
        items(social.liveRooms, key = { it.id }) { room ->
            val video = content.videos.firstOrNull { it.id == room.videoId }
            Column(Modifier.fillMaxWidth().background(SocialPanel).padding(12.dp).testTag("live-room-${room.id}"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(room.title, color = Color.White, fontWeight = FontWeight.SemiBold)
                // If videoId matches no video, video?.let yields null and orEmpty turns it into an
                // empty string, so the line reads just host · schedule.
                Text("${room.host} · ${room.schedule}${video?.let { " · ${it.title}" }.orEmpty()}", color = SocialMuted, fontSize = 12.sp)
                // single, duo, grid4 and grid6 give 1, 2, 4 and 6 tiles; grid4 is two to a row, grid6 three.
                val tiles = when (room.layout) { "duo" -> 2; "grid4" -> 4; "grid6" -> 6; else -> 1 }
                // With tiles <= 2, single and duo each fit on one row, and perRow never goes above
                // 3.
                val perRow = if (tiles <= 2) tiles else if (tiles == 4) 2 else 3
                // chunked(perRow) splits the tile indices into rows: for grid6 the indices 0 to 5
                // become [0,1,2] and [3,4,5].
                Column(Modifier.testTag("live-layout-${room.layout}"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    (0 until tiles).chunked(perRow).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // weight(1f) shares each row evenly, and aspectRatio derives each
                            // tile's height from its width, so three-per-row tiles are shorter
                            // than two-per-row tiles. The tile labels count from 1.
                            row.forEach { index -> Box(Modifier.weight(1f).aspectRatio(16f / 9f).border(1.dp, Color.White.copy(alpha = .22f)), contentAlignment = Alignment.Center) { Text("机位 ${index + 1}", color = SocialMuted, fontSize = 11.sp) } }
                        }
                    }
                }
                // This filter scans the whole comment list for every room on each composition. A
                // comment whose roomId matches no room is never shown.
                social.liveComments.filter { it.roomId == room.id }.forEach { comment -> Text("${comment.author}：${comment.text}", color = Color.White, fontSize = 13.sp) }
                // With an empty label list, only the prefix is shown.
                Text("礼物 · " + social.giftLabels.joinToString(" · "), color = SocialMuted, fontSize = 12.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both the label and the primary style read membership in the same set, so a
                    // followed room shows a white button reading 已关注.
                    SocialButton(if (room.id in follows.value) "已关注" else "关注", primary = room.id in follows.value, modifier = Modifier.testTag("live-follow-${room.id}")) { follows.value = store.toggleFollow(room.id) }
                    SocialButton(if (room.id in reminders.value) "已提醒" else "开播提醒", primary = room.id in reminders.value, modifier = Modifier.testTag("live-remind-${room.id}")) { reminders.value = store.toggleReminder(room.id) }
                    // Opens the brain for this room only. Follow and reminder state are not part
                    // of the seed.
                    SocialButton("大脑", modifier = Modifier.testTag("live-brain-${room.id}")) { onOpenBrain(BrainTaskSeed("live", contentId = room.id, contentTitle = room.title)) }
                }
            }
        }
    }
}
