package com.quadelia.world.feed

import androidx.compose.runtime.State

// This file is one part of a larger file, and the other parts hold the rest of its functions.
// It holds the readers for the updated-state callbacks of the native video player.

private fun nativeVideoPlayerOnEnded(currentOnEnded: State<() -> Unit>): () -> Unit = currentOnEnded.value

/**
 * Each reader returns the lambda held in the State when called, so callers should read it at each
 * event rather than keeping it.
 */
private fun nativeVideoPlayerOnProgress(currentOnProgress: State<(Long, Long) -> Unit>): (Long, Long) -> Unit = currentOnProgress.value

private fun nativeVideoPlayerOnError(currentOnError: State<(String) -> Unit>): (String) -> Unit = currentOnError.value

private fun nativeVideoPlayerOnPlayingChange(currentOnPlayingChange: State<(Boolean) -> Unit>): (Boolean) -> Unit = currentOnPlayingChange.value
