/*
 * Serializable record holding an ordered list of episode ids with title, eyebrow and summary text.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CollectionProfile(
    val id: String,
    val title: String,
    val eyebrow: String,
    val summary: String,
    val episodeIds: List<String>
)
