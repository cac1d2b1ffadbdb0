/*
 * Holds one video episode's metadata: identity, display text, resource references, review status
 * and stream properties such as codecs, dimensions, duration and size.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so decoding fails if any field is absent.
 */
@Serializable
data class CollectionEpisode(
    val id: String,
    val title: String,
    val caption: String,
    val videoResource: String,
    val posterResource: String,
    val category: String,
    val reviewState: String,
    val duration: Double,
    val width: Int,
    val height: Int,
    val videoCodec: String,
    val audioCodec: String,
    val hasAudioStream: Boolean,
    val fileSizeBytes: Long,
    val sourceTitle: String,
    val reviewNote: String
)
