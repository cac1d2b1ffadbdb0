/*
 * Plays at most one bundled audio asset at a time and exposes its track id as Compose state.
 * toggle stops the matching track or replaces the player, and release and the completion listener
 * both clear that state.
 */
package com.quadelia.world.expansion

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.quadelia.world.contracts.NativeMusicTrack

class NativeMusicPreview(private val context: Context) {
    private var player: MediaPlayer? = null
    private val playingIdState: MutableState<String?> = mutableStateOf(null)

    val playingId: String? get() = playingIdState.value

    fun toggle(track: NativeMusicTrack): String {
        if (playingIdState.value == track.id) {
            release()
            return "已停止试听"
        }
        // Frees any earlier player first, so a switch never leaves two playing.
        release()
        return runCatching {
            // Stored at once, so the release on failure below also frees a player that never prepared.
            val nextPlayer = MediaPlayer().also { player = it }
            // Offset and length locate the asset inside the package file, and use closes the
            // descriptor after setDataSource.
            context.assets.openFd("media/${track.resource}").use { descriptor ->
                nextPlayer.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            }
            nextPlayer.prepare()
            nextPlayer.setOnCompletionListener { completed ->
                playingIdState.value = null
                runCatching { completed.release() }
                // Clears the field only if no newer player has replaced this one.
                if (player == completed) player = null
            }
            nextPlayer.start()
            // Set only after start succeeds, so a failure leaves no track marked playing.
            playingIdState.value = track.id
            "正在本机试听：${track.name}"
        }.getOrElse { error ->
            release()
            "试听不可用：${error.message ?: "媒体读取失败"}"
        }
    }

    fun release() {
        // Each step is wrapped separately, so a failing stop still lets release run.
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        playingIdState.value = null
    }
}
