package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * Verification record for a demo video, with its trace entries.
 */
@Serializable
data class DemoBatch(
    val id: String,
    val videoId: String,
    val verification: String,
    val trace: List<String>
)
