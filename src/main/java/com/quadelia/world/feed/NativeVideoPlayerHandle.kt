/*
 * Wraps an optional ExoPlayer set through attach, so seekTo and retry do nothing until a player is
 * attached or after null is attached.
 */
package com.quadelia.world.feed

import androidx.media3.exoplayer.ExoPlayer

class NativeVideoPlayerHandle {
    private var player: ExoPlayer? = null

    fun seekTo(fraction: Float) {
        val activePlayer = player ?: return
        if (activePlayer.duration > 0L) {
            // The fraction is clamped to 0..1 and scaled by duration, so 0.25 of 120000 ms seeks
            // to 30000 ms; a duration that is not positive (unknown) skips the seek.
            activePlayer.seekTo((activePlayer.duration * fraction.coerceIn(0f, 1f)).toLong())
        }
    }

    fun retry() {
        val activePlayer = player ?: return
        activePlayer.stop()
        activePlayer.prepare()
        activePlayer.playWhenReady = true
    }

    internal fun attach(value: ExoPlayer?) {
        player = value
    }
}
