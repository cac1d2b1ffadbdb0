/*
 * Serializable cue with start and end values, a source string and keyed translations.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleCue(
    val start: Double,
    val end: Double,
    val source: String,
    val translations: Map<String, String>,
)
