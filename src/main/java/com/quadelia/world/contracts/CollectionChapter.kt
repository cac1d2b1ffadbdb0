/*
 * Serializable chapter record pairing a title and a note with seconds.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * Because seconds is a Double, fractional values such as 12.5 are kept.
 */
@Serializable
data class CollectionChapter(
    val seconds: Double,
    val title: String,
    val note: String,
)
