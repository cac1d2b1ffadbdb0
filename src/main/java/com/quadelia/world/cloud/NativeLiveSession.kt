package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * A live plan as the cloud keeps it: the fields of NativeLiveInput plus its ids and status.
 */
@Serializable
data class NativeLiveSession(
    val id: Long,
    val publicId: String,
    val title: String,
    val herbName: String,
    val description: String,
    val scheduledAt: String,
    val durationMinutes: Int,
    val status: String,
)
