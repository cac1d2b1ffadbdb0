package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/** A cloud knowledge content packet with its fields in fixed serialization order. */
@Serializable
data class CloudKnowledgeContent(
    val nomenclature: String,
    val originClaim: String,
    val physicalObservation: String,
    val processClaim: String,
    val specification: String,
    val storage: String,
    val usageBoundary: String,
)
