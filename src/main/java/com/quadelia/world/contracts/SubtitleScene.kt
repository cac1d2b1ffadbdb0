package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

// 字幕场景契约。
@Serializable
data class SubtitleScene(
    val videoId: String,
    val title: String,
    val note: String,
    val cues: List<SubtitleCue>,
)
