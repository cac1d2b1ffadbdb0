/*
 * Holds one serializable creator overview: a required source and summary, plus optional lists.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * When decoding, missing notes, daily or posts fields become empty lists, but source and summary
 * must be present.
 */
@Serializable
data class NativeCreatorOverview(
    val source: String,
    val notes: List<String> = emptyList(),
    val summary: NativeCreatorSummary,
    val daily: List<NativeDailyMetrics> = emptyList(),
    val posts: List<NativeCreatorPost> = emptyList(),
)
