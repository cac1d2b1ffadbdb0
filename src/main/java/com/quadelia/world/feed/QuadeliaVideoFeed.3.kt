package com.quadelia.world.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.quadelia.world.contracts.EngagementContent
import com.quadelia.world.contracts.NativeExpansionContent
import com.quadelia.world.contracts.SubtitleLanguage
import com.quadelia.world.contracts.VideoContent
import kotlinx.coroutines.delay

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
    // A new player handle is made whenever the item id changes, so seeks and retries always target
    // the player of the item on this page.
    val handle = remember(item.id) { NativeVideoPlayerHandle() }
    val creator = engagement.creatorFor(item.id)
    // State kept with rememberSaveable and keyed on the item id survives recreation but starts
    // fresh for another item. The plain remember values below (boost, like pulse, position,
    // duration, error) are lost on recreation.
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
    // The long-press speed replaces the stored playback speed only while the boost is held.
    // Releasing the press restores the stored speed.
    val targetSpeed = if (temporaryBoost) {
        engagement.policy.longPressSpeed.toFloat()
    } else {
        engagementState.playbackSpeed
    }
    val subtitleScene = expansion.subtitle(item.id)
    // Cues match on a half-open range. At positionMs 12_500 (12.5 s), a cue from 12 to 13 matches
    // but a cue ending at 12.5 does not. When cues overlap, the first one in the list wins.
    val currentSeconds = positionMs / 1_000.0
    val currentCue = subtitleScene?.cues?.firstOrNull {
        currentSeconds >= it.start && currentSeconds < it.end
    }
    // Chinese shows the source line directly. Any other language falls back to the source when
    // that cue has no translation for it.
    val subtitleText = currentCue?.let {
        if (subtitleLanguage == "zh") {
            currentCue.source
        } else {
            currentCue.translations[subtitleLanguage] ?: currentCue.source
        }
    }
    // The effect is keyed on the flag itself, so a double tap while the pulse is already showing
    // does not restart the 700 ms timer.
    LaunchedEffect(showLikePulse) {
        if (showLikePulse) {
            delay(700)
            showLikePulse = false
        }
    }

    Box(Modifier.fillMaxSize()) {
        // A user pause overrides an active page. The player only plays when the page is active and
        // the user has not tapped to pause.
        NativeVideoPlayer(
            item = item,
            active = active && !userPaused,
            muted = muted,
            speed = targetSpeed,
            autoplay = engagementState.autoplay,
            handle = handle,
            onPosition = { position, duration -> positionMs = position; durationMs = duration },
            onEnded = { if (engagementState.autoplay) onNext() },
            onError = { playbackError = it },
            onPlayingChange = onPlayingChange,
        )
        // This layer is placed after the player so it receives taps on the video. Controls
        // composed later sit above it and take their own taps first. The detector restarts only
        // when the item id changes.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(item.id) {
                    // The press handler runs for every press, including long presses.
                    // tryAwaitRelease returns on release or cancel, so the boost always ends when
                    // the finger lifts.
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
        // The boost label takes precedence over the paused label. The paused label is hidden while
        // a playback error is shown, because the error panel uses the same centre spot.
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
                // The error is cleared before seeking to the start and playing again. If the retry
                // fails, onError can set a fresh message.
                Button(
                    onClick = {
                        playbackError = null
                        handle.seekTo(0f)
                        handle.play()
                    },
                    modifier = Modifier.testTag("feed-retry"),
                ) { Text("重试") }
            }
        }
        // Clear-screen mode hides the gradient, danmaku, stream notice, subtitles and controls,
        // leaving only the exit button. The boost, pause, like and error overlays above stay
        // visible.
        if (clearScreen) {
            TextButton(
                onClick = { clearScreen = false },
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(18.dp)
                    .testTag("feed-clear-exit-${item.id}"),
            ) { Text("退出") }
        } else {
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
            // Danmaku and the stream notice use the same top offset. When both are present they
            // overlap, and the notice is drawn on top.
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
            // The bottom padding keeps subtitles above the control panel when it is shown. In
            // immersive mode the panel is hidden, so they sit lower.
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
            // On screens shorter than 560 dp the control column scrolls, so the lower rows and the
            // settings panel stay reachable.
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
                    // A zero duration (before the player reports one) maps to 0 so there is no
                    // division by zero. For example, 30_000 of 120_000 ms gives 0.25. The result
                    // is clamped in case the position runs past the duration.
                    val fraction = if (durationMs > 0) {
                        (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    // The slider works in the default 0..1 range, and the seek takes that same
                    // fraction. positionMs is updated right away so the thumb does not jump back
                    // before the next position report. For example, 0.5 of 120_000 ms gives
                    // 60_000.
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
                        TextButton(
                            onClick = { engagementActions.onToggleLike(item) },
                            modifier = Modifier.testTag("feed-like-${item.id}"),
                        ) { Text(if (liked) "已赞" else "点赞") }
                        TextButton(
                            onClick = { engagementActions.onToggleFavorite(item) },
                            modifier = Modifier.testTag("feed-favorite-${item.id}"),
                        ) { Text("收藏") }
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
                        TextButton(onClick = onToggleMute) { Text(if (muted) "取消静音" else "静音") }
                        TextButton(
                            onClick = { showSettings = !showSettings },
                            modifier = Modifier.testTag("feed-settings-${item.id}"),
                        ) { Text("设置") }
                    }
                    if (showSettings) {
                        Column(
                            Modifier.fillMaxWidth().border(1.dp, Color.White.copy(alpha = 0.22f)).padding(9.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Text("倍速与字幕语言保存在本机；清屏和长按二倍速仅当前会话", color = Color.White.copy(alpha = 0.62f), fontSize = 10.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                                // Speeds are passed on as Float, while the test tag uses the
                                // policy value as written.
                                engagement.policy.speedOptions.forEach { speed ->
                                    TextButton(
                                        onClick = { engagementActions.onSpeedChange(speed.toFloat()) },
                                        modifier = Modifier.testTag("feed-speed-$speed"),
                                    ) { Text("${speed}×") }
                                }
                            }
                            // Language choices and the translation note appear only when this item
                            // has a subtitle scene.
                            subtitleScene?.let {
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                                    // Keys come from the language code, so codes must be unique.
                                    // LazyRow rejects duplicate keys.
                                    items(
                                        expansion.subtitleLanguages,
                                        key = SubtitleLanguage::code,
                                    ) { option ->
                                        TextButton(onClick = {
                                            expansionActions.onSubtitleChange(option.code)
                                        }) { Text(option.label) }
                                    }
                                }
                                Text("场景字幕为初译，不是语音识别稿或专业人工审校。", color = Color.White.copy(alpha = 0.52f), fontSize = 10.sp)
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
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
                                TextButton(
                                    onClick = { engagementActions.onNotInterested(item) },
                                    modifier = Modifier.testTag("feed-not-interested-${item.id}"),
                                ) { Text("不感兴趣") }
                            }
                            // Picture-in-picture and the save actions return a message that is
                            // shown below the buttons. An empty message shows nothing.
                            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                TextButton(
                                    onClick = {
                                        actionMessage = expansionActions.onPictureInPicture()
                                    },
                                    modifier = Modifier.testTag("feed-picture-in-picture"),
                                ) { Text("画中画") }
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
                                // The frame time is the current positionMs. Right after a slider
                                // drag, that is the dragged value rather than a reported one.
                                TextButton(
                                    onClick = {
                                        actionMessage = expansionActions.onSaveFrame(item, positionMs)
                                    },
                                    modifier = Modifier.testTag("feed-save-frame"),
                                ) { Text("保存帧") }
                            }
                            // actionMessage is saved per item, so the last result stays visible
                            // after recreation until another action replaces it.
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
