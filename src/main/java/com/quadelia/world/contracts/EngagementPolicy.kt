/*
 * Holds engagement limits as a serializable value: history caps, profile text lengths and playback
 * speed choices.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes and decodes this class, using these property names as keys.
 */
@Serializable
data class EngagementPolicy(
    val persistence: String,
    val maxWatchHistory: Int,
    val maxSearchHistory: Int,
    val maxProfileNameCharacters: Int,
    val maxProfileBioCharacters: Int,
    val speedOptions: List<Double>,
    val defaultSpeed: Double,
    val longPressSpeed: Double
)
