/*
 * Immutable note linking a collection, an episode, a seconds value and text.
 */
package com.quadelia.world.expansion

data class CollectionNote(
    val id: String,
    val collectionId: String,
    val episodeId: String,
    val seconds: Double,
    val text: String,
    val createdAt: String,
)
