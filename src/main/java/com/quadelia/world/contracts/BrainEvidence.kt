/*
 * Immutable serializable record of five required strings; kind and status accept any text
 * unchecked.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class BrainEvidence(
    val id: String,
    val label: String,
    val kind: String,
    val reference: String,
    val status: String,
)
