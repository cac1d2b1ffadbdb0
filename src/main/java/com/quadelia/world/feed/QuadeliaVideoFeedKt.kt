@file:JvmName("QuadeliaVideoFeedKt")

package com.quadelia.world.feed

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// State accessors for the native video page: paused, clear-screen, settings,
// danmaku, boost, like pulse, position, duration, error and action message.

private fun getUserPaused(userPausedDelegate: MutableState<Boolean>): Boolean =
    userPausedDelegate.value

private fun setUserPaused(userPausedDelegate: MutableState<Boolean>, v: Boolean) {
    userPausedDelegate.value = v
}

private fun getClearScreen(clearScreenDelegate: MutableState<Boolean>): Boolean =
    clearScreenDelegate.value

private fun setClearScreen(clearScreenDelegate: MutableState<Boolean>, v: Boolean) {
    clearScreenDelegate.value = v
}

private fun getShowSettings(showSettingsDelegate: MutableState<Boolean>): Boolean =
    showSettingsDelegate.value

private fun setShowSettings(showSettingsDelegate: MutableState<Boolean>, v: Boolean) {
    showSettingsDelegate.value = v
}

/**
 * Internal so other files in the module can read danmaku visibility, while its setter stays
 * private to this file.
 */
internal fun getShowDanmaku(showDanmakuDelegate: MutableState<Boolean>): Boolean =
    showDanmakuDelegate.value

private fun setShowDanmaku(showDanmakuDelegate: MutableState<Boolean>, v: Boolean) {
    showDanmakuDelegate.value = v
}

private fun getTemporaryBoost(temporaryBoostDelegate: MutableState<Boolean>): Boolean =
    temporaryBoostDelegate.value

/**
 * Internal, unlike most setters here, so other files in this module can turn the boost on and off.
 */
internal fun setTemporaryBoost(temporaryBoostDelegate: MutableState<Boolean>, v: Boolean) {
    temporaryBoostDelegate.value = v
}

private fun getShowLikePulse(showLikePulseDelegate: MutableState<Boolean>): Boolean =
    showLikePulseDelegate.value

private fun setShowLikePulse(showLikePulseDelegate: MutableState<Boolean>, v: Boolean) {
    showLikePulseDelegate.value = v
}

private fun getPositionMs(positionMsDelegate: MutableLongState): Long =
    positionMsDelegate.longValue

/**
 * Position and duration use MutableLongState and longValue, so frequent updates store a primitive
 * Long rather than boxing each value.
 */
private fun setPositionMs(positionMsDelegate: MutableLongState, v: Long) {
    positionMsDelegate.longValue = v
}

private fun getDurationMs(durationMsDelegate: MutableLongState): Long =
    durationMsDelegate.longValue

private fun setDurationMs(durationMsDelegate: MutableLongState, v: Long) {
    durationMsDelegate.longValue = v
}

// 播放/加載錯誤 — null 表示無錯誤
private fun getPlaybackError(playbackErrorDelegate: MutableState<String?>): String? =
    playbackErrorDelegate.value

private fun setPlaybackError(playbackErrorDelegate: MutableState<String?>, v: String?) {
    playbackErrorDelegate.value = v
}

// 動作結果提示訊息
private fun getActionMessage(actionMessageDelegate: MutableState<String?>): String? =
    actionMessageDelegate.value

private fun setActionMessage(actionMessageDelegate: MutableState<String?>, v: String?) {
    actionMessageDelegate.value = v
}

// 清除錯誤後重新嘗試播放
private fun retryAfterError(
    handle: NativeVideoPlayerHandle,
    playbackErrorDelegate: MutableState<String?>
) {
    // Clear the error before calling retry, so that any error retry reports straight away through
    // this same state is kept instead of being wiped by a later write.
    setPlaybackError(playbackErrorDelegate, null)
    handle.retry()
}
