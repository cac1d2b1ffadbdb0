/*
 * Holds a serializable set of text fields, a duration and a schedule flag.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Properties serialize under their own names; scheduledAt stays an unparsed string.
 */
@Serializable
data class NativeLiveInput(
    val title: String,
    val herbName: String,
    val description: String,
    val scheduledAt: String,
    val durationMinutes: Int,
    val schedule: Boolean
)
