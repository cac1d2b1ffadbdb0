/*
 * Shows a full-screen vertical feed of videos played with Media3, with stream tabs and controls on
 * each page. QuadeliaVideoFeed removes not-interested items and applies the selected stream
 * filter. If nothing is left it shows an empty state; otherwise it drives a VerticalPager in which
 * only the settled page is active. Each NativeVideoPage keeps its own pause, speed-boost, subtitle
 * and panel state and hosts a NativeVideoPlayer, which creates, configures and releases one
 * ExoPlayer per item id. Playing reports travel from the player listener through onPlayingChange
 * into playingVideoId, and together with the settled page they decide, via
 * shouldAutoEnterPictureInPicture, whether picture-in-picture auto-entry is on. User actions are
 * forwarded to the engagement and expansion callbacks, and their results come back through
 * engagementState and the feed's parameters.
 */
package com.quadelia.world.feed

import android.net.Uri
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.quadelia.world.contracts.EngagementContent
import com.quadelia.world.contracts.FeedStreamDemo
import com.quadelia.world.contracts.NativeExpansionContent
import com.quadelia.world.contracts.SubtitleLanguage
import com.quadelia.world.contracts.VideoContent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// PiP 只在已停稳的页面正在播放时自动进入。
fun shouldAutoEnterPictureInPicture(settledVideoId: String?, playingVideoId: String?): Boolean =
    settledVideoId != null && settledVideoId == playingVideoId

/**
 * Builds the whole feed from the caller's items and state. It keeps only the stream selection,
 * immersive mode and the playing id itself, and passes every engagement change to the action
 * callbacks. At least one item must be passed in. When filtering leaves nothing, it draws the
 * empty state and returns before any pager exists.
 */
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
    // Throws IllegalArgumentException when the input list is empty. A list that becomes empty only
    // through filtering is handled by the empty state below instead.
    require(items.isNotEmpty())
    // The selected stream key survives configuration changes and process recreation. Any key not
    // matched by the when below falls through to the unfiltered list.
    var selectedStream by rememberSaveable { mutableStateOf("recommended") }
    // Immersive mode is held only in memory, so it resets to off after recreation. The expansion
    // side learns about each change through onImmersive.
    var immersive by remember { mutableStateOf(false) }
    // Holds the id of the item whose player last reported playing while on the settled page, or
    // null. The picture-in-picture decision below reads it.
    var playingVideoId by remember { mutableStateOf<String?>(null) }
    // Not-interested items are removed before any stream filter runs, so no stream shows them.
    val activeItems = items.filterNot { it.id in engagementState.notInterestedIds }
    // Worked example with active items [a, b, c, d, e]: nearby gives [e, d, c, b, a], and friends
    // keeps the even indices, [a, c, e]. Following keeps only items whose creator id is in the
    // followed set, so it can be empty even when other streams are not.
    val visibleItems = when (selectedStream) {
        "following" -> activeItems.filter { engagement.creatorFor(it.id).creatorId in engagementState.followedCreatorIds }
        "nearby" -> activeItems.reversed()
        "friends" -> activeItems.filterIndexed { index, _ -> index % 2 == 0 }
        else -> activeItems
    }
    // The cleanup runs only when the feed leaves composition. The Unit key means stream switches
    // and list changes never trigger it.
    DisposableEffect(Unit) {
        onDispose {
            // 离开首页时清空播放状态并关闭 PiP 自动进入。
            playingVideoId = null
            expansionActions.onPictureInPictureAutoEnter(false)
        }
    }
    // Keyed on the emptiness flag, so it runs on first composition and each time the flag flips.
    // When the list becomes empty no page is left to play, so the playing id and
    // picture-in-picture auto-entry are cleared.
    LaunchedEffect(visibleItems.isEmpty()) {
        if (visibleItems.isEmpty()) {
            playingVideoId = null
            expansionActions.onPictureInPictureAutoEnter(false)
        }
    }
    if (visibleItems.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // The header stays in the empty state so the user can still switch to another stream.
            FeedHeader(selectedStream, engagementState.followedCreatorIds.size, expansion.feedStreams, { selectedStream = it }, onOpenDirectory, Modifier.align(Alignment.TopCenter))
            Column(
                modifier = Modifier.align(Alignment.Center).padding(28.dp).testTag("native-feed-empty"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The following stream gets its own wording, which points the user to following
                // creators instead of restoring the catalogue.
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
                // Restoring is offered only outside the following stream. There, the input list is
                // non-empty, and friends always keeps index 0 of a non-empty list, so emptiness
                // can only come from the not-interested filter.
                if (selectedStream != "following") Button(onClick = engagementActions.onRestoreRecommendations) { Text("恢复本机目录") }
                Button(onClick = { selectedStream = "recommended" }) { Text("回到推荐") }
                Button(onClick = onOpenDiscover) { Text("打开药材库") }
            }
        }
        // Because of this early return, the pager state and players below are not composed while
        // the list is empty. They are created fresh when items come back.
        return
    }
    // indexOfFirst returns -1 when the initial id is not in the visible list, for example after
    // switching streams, and the coercion turns that into page 0. The value only counts when the
    // pager state is first created.
    val initialPage = visibleItems.indexOfFirst { it.id == initialVideoId }.coerceAtLeast(0)
    // The page count lambda reads visibleItems, so the pager follows the filtered list rather than
    // the input list.
    val pagerState = rememberPagerState(initialPage = initialPage, pageCount = { visibleItems.size })
    // This scope runs the page-advance animation. On the last page, coerceAtMost keeps the target
    // on that same page: with 5 items, page 4 plus 1 is coerced back to 4.
    val scope = rememberCoroutineScope()
    // Mute is shared by all pages and saved across recreation, so swiping keeps the same audio
    // setting.
    var muted by rememberSaveable { mutableStateOf(false) }
    // getOrNull guards against a settled index that lies past the end after the list shrinks. In
    // that case the id is null and picture-in-picture auto-entry stays off.
    val currentSettledVideoId = visibleItems.getOrNull(pagerState.settledPage)?.id
    // Reports the settled item to the caller whenever the pager settles on another page or the
    // visible list changes. Nothing is reported while a swipe is still moving.
    LaunchedEffect(pagerState.settledPage, visibleItems) { visibleItems.getOrNull(pagerState.settledPage)?.let { onActiveChange(it.id) } }
    // Re-checks auto-entry whenever either id changes. Settled v2 with playing v2 turns it on.
    // Settled v3 with playing still v2 turns it off until v3's player reports playing.
    LaunchedEffect(currentSettledVideoId, playingVideoId) {
        expansionActions.onPictureInPictureAutoEnter(
            shouldAutoEnterPictureInPicture(
                settledVideoId = currentSettledVideoId,
                playingVideoId = playingVideoId,
            ),
        )
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Each page looks up its item by index in the current visible list.
        VerticalPager(state = pagerState, modifier = Modifier.fillMaxSize().testTag("native-video-pager")) { page ->
            val item = visibleItems[page]
            // Only the settled page is active. Pages composed during a swipe stay paused until the
            // pager settles on them.
            NativeVideoPage(
                item = item,
                reviewNotice = reviewNotice,
                streamNotice = expansion.feedStreams.firstOrNull { it.id == selectedStream }?.notice,
                active = pagerState.settledPage == page,
                muted = muted,
                immersive = immersive,
                later = item.id in laterIds,
                laterCount = laterIds.size,
                engagement = engagement,
                expansion = expansion,
                subtitleLanguage = subtitleLanguage,
                engagementState = engagementState,
                engagementActions = engagementActions,
                expansionActions = expansionActions,
                onNext = { scope.launch { pagerState.animateScrollToPage((page + 1).coerceAtMost(visibleItems.lastIndex)) } },
                onToggleMute = { muted = !muted },
                onPlayingChange = { isPlaying ->
                    if (isPlaying) {
                        // A play report from a page that is not settled is ignored, so a page in
                        // transition cannot take the playing slot.
                        if (pagerState.settledPage == page) playingVideoId = item.id
                    } else if (playingVideoId == item.id) {
                        // A stop clears the id only when the id belongs to this page. This way, a
                        // late stop from the previous page does not wipe the id the new page has
                        // just set.
                        playingVideoId = null
                    }
                },
                onImmersiveChange = { next ->
                    immersive = next
                    expansionActions.onImmersive(next)
                },
                onOpenBrain = { onOpenBrain(item) },
                onOpenDiscover = onOpenDiscover,
                onTrade = { onTrade(item) },
                onToggleLater = {
                    onToggleLater(item)
                },
                onOpenLater = onOpenLater,
            )
        }
        // In immersive mode the header is replaced by a single exit button. That button resets
        // both the local flag and the expansion callback, mirroring what onImmersiveChange does on
        // entry.
        if (!immersive) {
            FeedHeader(selectedStream, engagementState.followedCreatorIds.size, expansion.feedStreams, { selectedStream = it }, onOpenDirectory, Modifier.align(Alignment.TopCenter))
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

/**
 * Draws the title row with the directory entry, then a horizontal row of tabs. The selected key is
 * passed in and changes go out only through onStreamChange, so the caller owns the selection.
 */
@Composable
private fun FeedHeader(
    stream: String,
    followedCount: Int,
    streams: List<FeedStreamDemo>,
    onStreamChange: (String) -> Unit,
    onOpenDirectory: () -> Unit,
    modifier: Modifier = Modifier,
) {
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
            // Tab keys are the stream keys that QuadeliaVideoFeed filters on: "recommended",
            // "following" and the ids of the contract's feed streams (friends, nearby).
            item { FeedTab(label = "本草视频", selected = stream == "recommended") { onStreamChange("recommended") } }
            // The following tab shows the current number of followed creators, so three follows
            // put 3 in its label.
            item { FeedTab(label = "追体验 $followedCount", selected = stream == "following") { onStreamChange("following") } }
            // Contract streams are keyed by id, and lazy lists throw when two items share a key,
            // so stream ids must be unique. Selecting an id that the feed's when does not list
            // shows the unfiltered list.
            items(streams, key = FeedStreamDemo::id) { demo -> FeedTab(label = demo.label, selected = stream == demo.id) { onStreamChange(demo.id) } }
        }
    }
}

/**
 * Draws a pill tab whose look depends only on selected. The pill background is painted on the text
 * inside the button, not on the button itself.
 */
@Composable
private fun FeedTab(label: String, selected: Boolean, onClick: () -> Unit) {
    // 半透明玻璃丸形 Tab，选中时高亮
    val bg = if (selected) Color.White.copy(alpha = 0.95f) else Color.White.copy(alpha = 0.24f)
    val fg = if (selected) Color.Black else Color.White
    val fw = if (selected) FontWeight.Bold else FontWeight.Medium
    TextButton(onClick = onClick) {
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

// One full-screen page of the feed: the player, a gesture layer above it,
// playback-state overlays, subtitles, danmaku and the control panel.
@Composable
private fun NativeVideoPage(
    item: VideoContent,
    reviewNotice: String,
    streamNotice: String?,
    active: Boolean,
    muted: Boolean,
    immersive: Boolean,
    later: Boolean,
    laterCount: Int,
    engagement: EngagementContent,
    expansion: NativeExpansionContent,
    subtitleLanguage: String,
    engagementState: FeedEngagementState,
    engagementActions: FeedEngagementActions,
    expansionActions: FeedExpansionActions,
    onNext: () -> Unit,
    onToggleMute: () -> Unit,
    onPlayingChange: (Boolean) -> Unit,
    onImmersiveChange: (Boolean) -> Unit,
    onOpenBrain: () -> Unit,
    onOpenDiscover: () -> Unit,
    onTrade: () -> Unit,
    onToggleLater: () -> Unit,
    onOpenLater: () -> Unit,
) {
    // One handle is remembered per item id. The player attaches its ExoPlayer to it, and the retry
    // button and the progress slider call into it.
    val handle = remember(item.id) { NativeVideoPlayerHandle() }
    val creator = engagement.creatorFor(item.id)
    // The saveable flags are keyed by item id, so they survive recreation but reset when this page
    // shows another item. The plain remembered values below (boost, like badge, progress, error)
    // also reset on recreation.
    var userPaused by rememberSaveable(item.id) { mutableStateOf(false) }
    var clearScreen by rememberSaveable(item.id) { mutableStateOf(false) }
    var showSettings by rememberSaveable(item.id) { mutableStateOf(false) }
    var showDanmaku by rememberSaveable(item.id) { mutableStateOf(false) }
    var temporaryBoost by remember(item.id) { mutableStateOf(false) }
    var showLikePulse by remember(item.id) { mutableStateOf(false) }
    var positionMs by remember(item.id) { mutableLongStateOf(0L) }
    var durationMs by remember(item.id) { mutableLongStateOf(0L) }
    var playbackError by remember(item.id) { mutableStateOf<String?>(null) }
    var actionMessage by rememberSaveable(item.id) { mutableStateOf("") }
    val liked = item.id in engagementState.likedIds
    val followed = creator.creatorId in engagementState.followedCreatorIds
    // While a long press is held, the policy's long-press speed replaces the saved speed. After
    // release, playback returns to engagementState.playbackSpeed.
    val targetSpeed = if (temporaryBoost) {
        engagement.policy.longPressSpeed.toFloat()
    } else {
        engagementState.playbackSpeed
    }
    // The subtitle scene may be null. Then there is no cue, no subtitle line and no language
    // picker.
    val subtitleScene = expansion.subtitle(item.id)
    val currentSeconds = positionMs / 1_000.0
    // Cues are matched in seconds, with the start included and the end excluded. At 2,500 ms the
    // time is 2.5, which falls inside a cue from 2 to 4; exactly 4.0 belongs to the next cue. When
    // cues overlap, the first match wins.
    val currentCue = subtitleScene?.cues?.firstOrNull {
        currentSeconds >= it.start && currentSeconds < it.end
    }
    val subtitleText = currentCue?.let {
        // zh shows the source text directly. Any other code looks up its translation and falls
        // back to the source when that language is missing.
        if (subtitleLanguage == "zh") {
            currentCue.source
        } else {
            currentCue.translations[subtitleLanguage] ?: currentCue.source
        }
    }
    // Hides the like badge 700 ms after it appears. The key is the flag itself, so a second double
    // tap while the badge is showing does not restart the timer.
    LaunchedEffect(showLikePulse) {
        if (showLikePulse) {
            delay(700)
            showLikePulse = false
        }
    }

    Box(Modifier.fillMaxSize()) {
        // A user pause is folded into active, so the player runs only when the page is settled and
        // not tapped to pause. An ended video moves to the next page only with autoplay on;
        // without autoplay the player loops and never ends.
        NativeVideoPlayer(
            item = item,
            active = active && !userPaused,
            muted = muted,
            speed = targetSpeed,
            autoPlay = engagementState.autoplay,
            handle = handle,
            onProgress = { position, duration -> positionMs = position; durationMs = duration },
            onEnded = { if (engagementState.autoplay) onNext() },
            onError = { playbackError = it },
            onPlayingChange = onPlayingChange,
        )
        // A transparent layer above the player receives all taps. It is keyed by item id, so its
        // gesture handler restarts for each new item.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(item.id) {
                    // A single tap toggles pause, a double tap sends a like and shows the badge,
                    // and a long press raises the speed. onPress waits until the finger lifts or
                    // the gesture is cancelled, then drops the boost, so the faster speed lasts
                    // only while the press is held.
                    detectTapGestures(
                        onTap = { userPaused = !userPaused },
                        onDoubleTap = {
                            engagementActions.onLike(item)
                            showLikePulse = true
                        },
                        onLongPress = { temporaryBoost = true },
                        onPress = {
                            tryAwaitRelease()
                            temporaryBoost = false
                        },
                    )
                }
                .testTag("feed-gestures-${item.id}"),
        )
        // The boost label takes priority over the paused label. The paused label is hidden while
        // the error panel is showing.
        if (temporaryBoost) {
            Text(
                "临时 ${engagement.policy.longPressSpeed}×",
                Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.62f)).padding(14.dp),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        } else if (userPaused && playbackError == null) {
            Text(
                "已暂停 · 单击继续",
                Modifier.align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.62f))
                    .padding(14.dp)
                    .testTag("feed-paused-${item.id}"),
                color = Color.White,
                fontSize = 18.sp,
            )
        }
        if (showLikePulse) {
            Text(
                "已点赞",
                Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The panel appears once the player has reported a message. A later STATE_READY sends null
        // and removes the panel.
        playbackError?.let { message ->
            Column(
                Modifier.align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.86f))
                    .padding(22.dp)
                    .testTag("feed-playback-error-${item.id}"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("播放失败", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(message, color = Color.White.copy(alpha = 0.68f), fontSize = 12.sp)
                // The error is cleared before the player is prepared again, so that an error the
                // retry reports through onError is kept instead of being wiped by a later write.
                Button(
                    onClick = {
                        playbackError = null
                        handle.retry()
                    },
                    modifier = Modifier.testTag("feed-retry"),
                ) { Text("重试") }
            }
        }
        // Clear-screen hides the gradient, danmaku, notice, subtitles and controls, leaving only
        // this exit button over the video and gesture layer.
        if (clearScreen) {
            TextButton(
                onClick = { clearScreen = false },
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(18.dp)
                    .testTag("feed-clear-exit-${item.id}"),
            ) { Text("退出") }
        } else {
            // The gradient darkens the top and bottom edges so the header and control text stay
            // readable over bright frames.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(
                        Color.Black.copy(alpha = 0.62f),
                        Color.Transparent,
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.9f),
                    )),
                ),
            )
            // Danmaku is one text block taken from the engagement content. It is toggled per item
            // from the settings panel.
            if (showDanmaku) {
                Text(
                    engagement.danmakuFor(item.id),
                    Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(start = 18.dp, top = 116.dp, end = 18.dp)
                        .background(Color.Black.copy(alpha = 0.56f)).padding(10.dp)
                        .testTag("feed-danmaku-${item.id}"),
                    color = Color.White,
                    fontSize = 13.sp,
                )
            }
            // The notice is null when no contract stream has the selected id, and then nothing is
            // drawn.
            streamNotice?.let { notice ->
                Text(
                    notice,
                    Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(start = 18.dp, top = 116.dp, end = 18.dp)
                        .background(Color.Black.copy(alpha = 0.62f))
                        .padding(8.dp),
                    color = Color.White.copy(alpha = 0.82f),
                    fontSize = 11.sp,
                )
            }
            // Subtitles sit 292 dp above the bottom, clearing the control panel. In immersive
            // mode, where the panel is not drawn, they drop to 48 dp.
            subtitleText?.let { text ->
                Text(
                    text,
                    Modifier.align(Alignment.BottomCenter)
                        .padding(start = 24.dp, end = 24.dp, bottom = if (immersive) 48.dp else 292.dp)
                        .background(Color.Black.copy(alpha = 0.62f)).padding(horizontal = 10.dp, vertical = 6.dp)
                        .testTag("feed-subtitle-${item.id}"),
                    color = Color.White,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                )
            }
            // BoxWithConstraints exposes the available height. Below 560 dp the control column
            // scrolls, so every control stays reachable on short screens.
            if (!immersive) BoxWithConstraints(Modifier.fillMaxSize()) {
                val controlScroll = rememberScrollState()
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .then(
                            if (maxHeight < 560.dp) {
                                Modifier.verticalScroll(controlScroll)
                            } else {
                                Modifier
                            },
                        )
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${item.category} · ${creator.creatorName}",
                            color = Color.White.copy(alpha = 0.72f),
                            fontSize = 12.sp,
                        )
                        TextButton(
                            onClick = { engagementActions.onToggleFollow(creator.creatorId) },
                            modifier = Modifier.testTag("feed-follow-${item.id}"),
                        ) { Text(if (followed) "已关注" else "关注") }
                    }
                    Text(item.title, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    Text(item.caption, color = Color.White.copy(alpha = 0.88f), fontSize = 13.sp, lineHeight = 19.sp)
                    Text(
                        reviewNotice,
                        color = Color.White.copy(alpha = 0.58f),
                        fontSize = 10.sp,
                        lineHeight = 14.sp,
                    )
                    // The fraction is guarded against a zero or unknown duration, which Media3
                    // reports as a negative value before the media is prepared. For example, 3,000
                    // ms of 12,000 ms gives 0.25, clamped to the range 0 to 1.
                    val fraction = if (durationMs > 0) {
                        (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    // Dragging passes the fraction to the handle and updates positionMs at once,
                    // so the thumb does not jump back before the next 250 ms progress report. A
                    // fraction of 0.5 on 12,000 ms shows 6,000 ms.
                    Slider(
                        value = fraction,
                        onValueChange = {
                            handle.seekTo(it)
                            if (durationMs > 0) positionMs = (durationMs * it).toLong()
                        },
                        Modifier.fillMaxWidth().testTag("feed-progress-${item.id}"),
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Like and favourite only call the actions. Their labels change once the
                        // caller updates engagementState.
                        TextButton(
                            onClick = { engagementActions.onToggleLike(item) },
                            modifier = Modifier.testTag("feed-like-${item.id}"),
                        ) { Text(if (liked) "已赞" else "点赞") }
                        TextButton(
                            onClick = { engagementActions.onToggleFavorite(item) },
                            modifier = Modifier.testTag("feed-favorite-${item.id}"),
                        ) { Text(if (item.id in engagementState.favoriteIds) "已收藏" else "收藏") }
                        // The later flag and count come from the feed's laterIds, not from state
                        // kept on this page.
                        TextButton(
                            onClick = onToggleLater,
                            modifier = Modifier.testTag("feed-later-${item.id}"),
                        ) { Text(if (later) "已加入" else "稍后看") }
                        TextButton(onClick = onOpenLater) { Text("待看($laterCount)") }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(onClick = onOpenBrain) { Text("大脑") }
                        TextButton(onClick = onOpenDiscover) { Text("发现") }
                        TextButton(
                            onClick = onTrade,
                            modifier = Modifier.testTag("feed-trade-${item.id}"),
                        ) { Text("交易") }
                        // Mute is toggled in the feed, so the change applies to every page.
                        TextButton(onClick = onToggleMute) { Text(if (muted) "取消静音" else "静音") }
                        TextButton(
                            onClick = { showSettings = !showSettings },
                            modifier = Modifier.testTag("feed-settings-${item.id}"),
                        ) { Text("设置") }
                    }
                    // The panel's open state is saved per item, so it stays open across recreation
                    // for this item only.
                    if (showSettings) {
                        Column(
                            Modifier.fillMaxWidth().border(1.dp, Color.White.copy(alpha = 0.22f)).padding(9.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Text("倍速与字幕语言保存在本机；清屏和长按二倍速仅当前会话", color = Color.White.copy(alpha = 0.62f), fontSize = 10.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                                // There is one button per policy speed. The chosen value is stored
                                // through onSpeedChange and reaches the player through targetSpeed
                                // whenever no boost is active.
                                engagement.policy.speedOptions.forEach { speed ->
                                    TextButton(
                                        onClick = { engagementActions.onSpeedChange(speed.toFloat()) },
                                        modifier = Modifier.testTag("feed-speed-$speed"),
                                    ) { Text("${speed}×") }
                                }
                            }
                            // The language picker exists only for items with a subtitle scene.
                            // Choosing a code updates subtitleLanguage through the caller, and the
                            // cue text above follows it.
                            subtitleScene?.let {
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                                    items(
                                        expansion.subtitleLanguages,
                                        key = SubtitleLanguage::code,
                                    ) { option ->
                                        TextButton(onClick = {
                                            expansionActions.onSubtitleLanguageChange(option.code)
                                        }) { Text(option.name) }
                                    }
                                }
                                Text("场景字幕为初译，不是语音识别稿或专业人工审校。", color = Color.White.copy(alpha = 0.52f), fontSize = 10.sp)
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                // Autoplay also sets the player's repeat mode, so this button
                                // switches between advancing at the end and looping.
                                TextButton(onClick = {
                                    engagementActions.onAutoplayChange(!engagementState.autoplay)
                                }) {
                                    Text(if (engagementState.autoplay) "自动播放" else "手动")
                                }
                                TextButton(onClick = { showDanmaku = !showDanmaku }) { Text("弹幕") }
                                TextButton(
                                    onClick = { clearScreen = true },
                                    modifier = Modifier.testTag("feed-clear-${item.id}"),
                                ) {
                                    Text("清屏")
                                }
                                // Not-interested removes the item from activeItems in the feed, so
                                // this page leaves the pager on the next composition.
                                TextButton(
                                    onClick = { engagementActions.onNotInterested(item) },
                                    modifier = Modifier.testTag("feed-not-interested-${item.id}"),
                                ) { Text("不感兴趣") }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                // Picture-in-picture and the save actions return a message, which
                                // is kept in actionMessage and shown below. An empty message shows
                                // nothing.
                                TextButton(
                                    onClick = {
                                        actionMessage = expansionActions.onPictureInPicture()
                                    },
                                    modifier = Modifier.testTag("feed-picture-in-picture"),
                                ) { Text("画中画") }
                                // Entering immersive mode goes through the feed, which hides its
                                // header and the control panel on every page.
                                TextButton(
                                    onClick = { onImmersiveChange(true) },
                                    modifier = Modifier.testTag("feed-immersive"),
                                ) { Text("沉浸") }
                                TextButton(
                                    onClick = expansionActions.onOpenMusic,
                                    modifier = Modifier.testTag("feed-open-music"),
                                ) { Text("音乐") }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                TextButton(
                                    onClick = { actionMessage = expansionActions.onSavePoster(item) },
                                    modifier = Modifier.testTag("feed-save-poster"),
                                ) { Text("保存封面") }
                                // The frame is requested at the last reported position, which can
                                // trail real playback by up to one progress tick.
                                TextButton(
                                    onClick = {
                                        actionMessage = expansionActions.onSaveFrame(item, positionMs)
                                    },
                                    modifier = Modifier.testTag("feed-save-frame"),
                                ) { Text("保存帧") }
                            }
                            if (actionMessage.isNotEmpty()) {
                                Text(actionMessage, color = Color.White.copy(alpha = 0.66f), fontSize = 10.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Media3 原生视频播放器：从 asset:///media/ 读取视频资源。
 */
@OptIn(UnstableApi::class)
@Composable
fun NativeVideoPlayer(
    item: VideoContent,
    modifier: Modifier = Modifier,
    active: Boolean,
    muted: Boolean,
    speed: Float = 1f,
    autoPlay: Boolean = false,
    handle: NativeVideoPlayerHandle? = null,
    onProgress: (position: Long, duration: Long) -> Unit = { _, _ -> },
    onEnded: () -> Unit = {},
    onError: (String?) -> Unit = {},
    onPlayingChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    // The listener and effects read these wrappers, so the ExoPlayer listener, created once per
    // item, still calls the newest callbacks passed on recomposition.
    val currentOnEnded by rememberUpdatedState(onEnded)
    val currentOnProgress by rememberUpdatedState(onProgress)
    val currentOnError by rememberUpdatedState(onError)
    val currentOnPlayingChange by rememberUpdatedState(onPlayingChange)
    val player = remember(item.id) {
        ExoPlayer.Builder(context).build().apply {
            repeatMode = Player.REPEAT_MODE_ONE
            setMediaItem(MediaItem.fromUri(Uri.parse("asset:///media/${item.videoResource}")))
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // 就绪时清除之前的错误提示
                    if (playbackState == Player.STATE_READY) currentOnError(null)
                    // STATE_ENDED can only occur when repeat mode is off, which the settings
                    // effect ties to autoplay.
                    if (playbackState == Player.STATE_ENDED) currentOnEnded()
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    currentOnPlayingChange(isPlaying)
                }

                // An error reports the page as not playing first, which also turns
                // picture-in-picture auto-entry off, and then sends a fixed message to the page.
                override fun onPlayerError(error: PlaybackException) {
                    currentOnPlayingChange(false)
                    currentOnError("原生播放器无法继续读取该媒体，可点击重试；不将技术失败解释为内容审核结论。")
                }
            })
            // Preparing right away lets an inactive page load its media. Playback still waits for
            // playWhenReady.
            prepare()
        }
    }
    // Reapplies volume, speed, repeat mode and play state whenever any of the four inputs changes.
    // Mute sets the volume to 0 and keeps playback running.
    LaunchedEffect(active, muted, speed, autoPlay) {
        player.volume = if (muted) 0f else 1f
        player.setPlaybackSpeed(speed)
        // With autoplay the loop is turned off so the ended state can fire and advance the feed.
        // Without autoplay, the single item repeats.
        player.repeatMode = if (autoPlay) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ONE
        player.playWhenReady = active
        // An ended video (autoplay turns the loop off) starts again from the beginning when its
        // page is played again; otherwise it would stay frozen on its last frame.
        if (active && player.playbackState == Player.STATE_ENDED) player.seekTo(0)
        // Becoming inactive reports not playing immediately rather than relying on the listener,
        // then pauses the player.
        if (!active) {
            currentOnPlayingChange(false)
            player.pause()
        }
    }
    // Polls position and duration every 250 ms while active. The effect is cancelled and restarted
    // when active or the item changes, so polling stops on pause and the last reported values stay
    // on screen.
    LaunchedEffect(active, item.id) {
        while (active) {
            currentOnProgress(player.currentPosition, player.duration)
            delay(250)
        }
    }
    // Attaches this item's player to the handle. When the item changes or the page leaves
    // composition, it reports not playing, detaches the handle and releases the player. Because
    // the old effect is disposed before the new one runs, the handle is detached from the old
    // player before the new one is attached.
    DisposableEffect(item.id) {
        handle?.attach(player)
        onDispose {
            currentOnPlayingChange(false)
            handle?.attach(null)
            player.release()
        }
    }
    // The view is created once, and update assigns the current player, so the same PlayerView
    // shows each new item's player.
    AndroidView(
        modifier = modifier.fillMaxSize().testTag("media3-${item.id}"),
        factory = { viewContext ->
            PlayerView(viewContext).apply {
                // Built-in controls are turned off because the page draws its own.
                useController = false
                // Zoom mode crops the video to fill the whole page instead of letterboxing it.
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                setShutterBackgroundColor(android.graphics.Color.BLACK)
                // Keeps the last frame visible while the player is swapped or reset, with black
                // behind it when nothing has rendered yet.
                setKeepContentOnPlayerReset(true)
                setPlayer(player)
            }
        },
        update = { it.player = player },
    )
}
