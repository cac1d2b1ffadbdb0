package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/** Links a video to a supply entry, with the kind of relation and a note. */
@Serializable
data class VideoTradeLink(
    val videoId: String,
    val supplyId: String,
    val relation: String,
    val note: String,
)
