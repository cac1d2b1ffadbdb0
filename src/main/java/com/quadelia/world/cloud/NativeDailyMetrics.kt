/*
 * Serializable record of one date's view, follower and interaction counts; missing counts decode
 * as zero.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeDailyMetrics(
    val date: String,
    val views: Int = 0,
    val followers: Int = 0,
    val interactions: Int = 0
)
