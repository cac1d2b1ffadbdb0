package com.quadelia.world.feed

import android.net.Uri
import androidx.annotation.OptIn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.quadelia.world.contracts.VideoContent
import kotlinx.coroutines.delay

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
    // The listener is built once per item.id, so it reads these updated states to reach the newest
    // callbacks instead of the ones captured when the player was created.
    val currentOnEnded by androidx.compose.runtime.rememberUpdatedState(onEnded)
    val currentOnProgress by androidx.compose.runtime.rememberUpdatedState(onProgress)
    val currentOnError by androidx.compose.runtime.rememberUpdatedState(onError)
    val currentOnPlayingChange by androidx.compose.runtime.rememberUpdatedState(onPlayingChange)
    // Each new item.id builds a fresh player; the DisposableEffect keyed the same way releases the
    // previous one.
    val player = remember(item.id) {
        ExoPlayer.Builder(context).build().apply {
            repeatMode = Player.REPEAT_MODE_ONE
            setMediaItem(MediaItem.fromUri(Uri.parse("asset:///media/${item.videoResource}")))
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // 就绪时清除之前的错误提示
                    if (playbackState == Player.STATE_READY) currentOnError(null)
                    if (playbackState == Player.STATE_ENDED) currentOnEnded()
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    currentOnPlayingChange(isPlaying)
                }

                override fun onPlayerError(error: PlaybackException) {
                    currentOnPlayingChange(false)
                    currentOnError("原生播放器无法继续读取该媒体，可点击重试；不将技术失败解释为内容审核结论。")
                }
            })
            prepare()
        }
    }
    LaunchedEffect(active, muted, speed, autoPlay) {
        player.volume = if (muted) 0f else 1f
        player.setPlaybackSpeed(speed)
        // With autoPlay the loop is turned off so playback can reach STATE_ENDED and fire onEnded;
        // otherwise REPEAT_MODE_ONE loops forever and onEnded never runs.
        player.repeatMode = if (autoPlay) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ONE
        player.playWhenReady = active
        if (!active) {
            currentOnPlayingChange(false)
            player.pause()
        }
    }
    LaunchedEffect(active, item.id) {
        // Polls every 250 ms and stops when active turns false or the item changes; duration may
        // be C.TIME_UNSET before the media is ready.
        while (active) {
            currentOnProgress(player.currentPosition, player.duration)
            delay(250)
        }
    }
    DisposableEffect(item.id) {
        handle?.attach(player)
        onDispose {
            // Report not-playing and detach the handle before releasing the player.
            currentOnPlayingChange(false)
            handle?.release()
            player.release()
        }
    }
    AndroidView(
        modifier = modifier.fillMaxSize().testTag("media3-${item.id}"),
        factory = { viewContext ->
            PlayerView(viewContext).apply {
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                setShutterBackgroundColor(android.graphics.Color.BLACK)
                // Keeps the last frame visible when the player resets.
                setKeepContentOnPlayerReset(true)
                setPlayer(player)
            }
        },
        update = { it.player = player },
    )
}
