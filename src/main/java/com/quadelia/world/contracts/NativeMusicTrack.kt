/*
 * Holds one music track's playback resource, mood and scene tags, duration, and license and source
 * attribution as a serializable record.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization requires every key when decoding and fails
 * on input that lacks any of them.
 */
@Serializable
data class NativeMusicTrack(
    val id: String,
    val name: String,
    val resource: String,
    val mood: String,
    val note: String,
    val scenes: List<String>,
    val duration: Double,
    val artist: String,
    val license: String,
    val licenseUrl: String,
    val sourceName: String,
    val sourceTitle: String,
    val sourceUrl: String,
    val editNote: String,
    val verifiedAt: String,
    val origin: String,
)
