package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * Serializable video record; every field is a plain string with no validation here.
 */
@Serializable
data class VideoContent(
    val id: String,
    val title: String,
    val caption: String,
    val videoResource: String,
    val posterResource: String,
    val category: String,
    val reviewState: String,
    // The watch-later card's creator line and progress line; collection episodes have neither.
    val creator: VideoCreator = VideoCreator(""),
    val watchProgressText: String = "",
)
