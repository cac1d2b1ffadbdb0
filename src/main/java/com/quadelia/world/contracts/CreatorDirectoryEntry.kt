/*
 * Serializable record tying one video ID to a creator's ID and name, plus a hotSearch string.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CreatorDirectoryEntry(
    val videoId: String,
    val creatorId: String,
    val creatorName: String,
    val hotSearch: String
)
