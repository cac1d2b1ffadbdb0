package com.quadelia.world.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadelia.world.contracts.EngagementContent
import com.quadelia.world.contracts.NativeExpansionContent
import com.quadelia.world.contracts.VideoContent
import kotlinx.coroutines.launch

// PiP 只在已停稳的页面正在播放时自动进入。
fun shouldAutoEnterPictureInPicture(settledVideoId: String?, playingVideoId: String?): Boolean =
    settledVideoId != null && settledVideoId == playingVideoId

@Composable
fun QuadeliaVideoFeed(
    items: List<VideoContent>,
    reviewNotice: String,
    initialVideoId: String,
    laterIds: Set<String>,
    engagement: EngagementContent,
    expansion: NativeExpansionContent,
    subtitleLanguage: String,
    engagementState: FeedEngagementState,
    engagementActions: FeedEngagementActions,
    expansionActions: FeedExpansionActions,
    onActiveChange: (String) -> Unit,
    onOpenBrain: (VideoContent) -> Unit,
    onOpenDirectory: () -> Unit,
    onOpenDiscover: () -> Unit,
    onTrade: (VideoContent) -> Unit,
    onToggleLater: (VideoContent) -> Unit,
    onOpenLater: () -> Unit,
) {
    // The caller must pass at least one item. The filters below can still leave visibleItems
    // empty.
    require(items.isNotEmpty())
    // The stream and mute choice survive recreation. Immersive mode and the playing id are reset.
    var selectedStream by rememberSaveable { mutableStateOf("recommended") }
    var immersive by remember { mutableStateOf(false) }
    var playingVideoId by remember { mutableStateOf<String?>(null) }
    val activeItems = items.filterNot { it.id in engagementState.notInterestedIds }
    // "friends" keeps even positions, so five active items give indexes 0, 2 and 4. "nearby" shows
    // them in reverse order.
    val visibleItems = when (selectedStream) {
        "following" -> activeItems.filter { engagement.creatorFor(it.id).creatorId in engagementState.followedCreatorIds }
        "nearby" -> activeItems.reversed()
        "friends" -> activeItems.filterIndexed { index, _ -> index % 2 == 0 }
        else -> activeItems
    }
    // The Unit key means the cleanup runs only when the feed leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            // 离开首页时清空播放状态并关闭 PiP 自动进入。
            playingVideoId = null
            expansionActions.onPictureInPictureAutoEnter(false)
        }
    }
    // Keyed on the emptiness flag, so this runs only when the list turns empty or non-empty. With
    // no pager shown, nothing may stay marked as playing.
    LaunchedEffect(visibleItems.isEmpty()) {
        if (visibleItems.isEmpty()) {
            playingVideoId = null
            expansionActions.onPictureInPictureAutoEnter(false)
        }
    }
    // The early return sits before rememberPagerState, so the pager state is created fresh once
    // items reappear and takes its initial page from initialVideoId again.
    if (visibleItems.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            FeedHeader(selectedStream, engagementState.followedCreatorIds.size, { selectedStream = it }, onOpenDirectory, Modifier.align(Alignment.TopCenter))
            Column(
                modifier = Modifier.align(Alignment.Center).padding(28.dp).testTag("native-feed-empty"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    text = if (selectedStream == "following") "关注流还没有内容" else "当前内容流为空",
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = if (selectedStream == "following") {
                        "到药材库关注创作者后，相关实片会显示在这里；不调用真实推荐服务。"
                    } else {
                        "可以恢复本机推荐目录，不会向服务器发送偏好。"
                    },
                    color = Color.White.copy(alpha = .65f),
                )
                if (selectedStream == "recommended") Button(onClick = engagementActions.onRestoreRecommendations) { Text("恢复本机目录") }
                Button(onClick = { selectedStream = "recommended" }) { Text("回到推荐") }
                Button(onClick = onOpenDiscover) { Text("打开药材库") }
            }
        }
        return
    }
    // When the initial id is absent from this stream, for example filtered out, indexOfFirst gives
    // -1, which is coerced to 0, the first page.
    val initialPage = visibleItems.indexOfFirst { it.id == initialVideoId }.coerceAtLeast(0)
    val pagerState = rememberPagerState(initialPage = initialPage, pageCount = { visibleItems.size })
    val scope = rememberCoroutineScope()
    var muted by rememberSaveable { mutableStateOf(false) }
    // getOrNull covers a settled index that is still past the end right after the list shrinks.
    val currentSettledVideoId = visibleItems.getOrNull(pagerState.settledPage)?.id
    // visibleItems is a key so that switching stream at the same page index still reports the new
    // page's id.
    LaunchedEffect(pagerState.settledPage, visibleItems) { visibleItems.getOrNull(pagerState.settledPage)?.let { onActiveChange(it.id) } }
    // Re-runs whenever the settled page or the playing id changes. Auto-enter is on only while
    // both name the same video.
    LaunchedEffect(currentSettledVideoId, playingVideoId) {
        expansionActions.onPictureInPictureAutoEnter(
            shouldAutoEnterPictureInPicture(
                settledVideoId = currentSettledVideoId,
                playingVideoId = playingVideoId,
            ),
        )
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        VerticalPager(state = pagerState, modifier = Modifier.fillMaxSize().testTag("native-video-pager")) { page ->
            val item = visibleItems[page]
            NativeVideoPage(
                item = item,
                reviewNotice = reviewNotice,
                streamNotice = expansion.feedStreams.firstOrNull { it.id == selectedStream }?.notice,
                settled = pagerState.settledPage == page,
                muted = muted,
                immersive = immersive,
                laterSaved = item.id in laterIds,
                laterCount = laterIds.size,
                engagement = engagement,
                expansion = expansion,
                subtitleLanguage = subtitleLanguage,
                engagementState = engagementState,
                engagementActions = engagementActions,
                expansionActions = expansionActions,
                onNext = { scope.launch { pagerState.animateScrollToPage((page + 1).coerceAtMost(visibleItems.lastIndex)) } },
                onToggleMuted = { muted = !muted },
                onPlayingChange = { isPlaying ->
                    if (isPlaying) {
                        // Neighbouring pages are composed too, so a page that starts playing
                        // before it settles must not claim the PiP slot. Only the settled page
                        // records itself as playing.
                        if (pagerState.settledPage == page) playingVideoId = item.id
                    } else if (playingVideoId == item.id) {
                        // Only the page that currently owns the playing id may clear it, so
                        // another page stopping does not cancel the settled page's PiP.
                        playingVideoId = null
                    }
                },
                onImmersiveChange = { next ->
                    immersive = next
                    expansionActions.onImmersive(next)
                },
                onBrain = { onOpenBrain(item) },
                onDiscover = onOpenDiscover,
                onTrade = { onTrade(item) },
                onLater = {
                    onToggleLater(item)
                },
                onOpenLater = onOpenLater,
            )
        }
        if (!immersive) {
            FeedHeader(selectedStream, engagementState.followedCreatorIds.size, { selectedStream = it }, onOpenDirectory, Modifier.align(Alignment.TopCenter))
        } else {
            TextButton(
                onClick = {
                    immersive = false
                    expansionActions.onImmersive(false)
                },
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().testTag("feed-immersive-exit"),
            ) { Text("退出沉浸", color = Color.White) }
        }
    }
}
