/*
 * Serializable record of vertical content: metadata, a review notice and videos.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class VerticalContent(
    val schema: String,
    val snapshot: String,
    val reviewNotice: String,
    val videos: List<VideoContent>,
)
