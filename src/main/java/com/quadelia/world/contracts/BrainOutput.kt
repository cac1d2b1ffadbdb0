/*
 * Immutable serializable pair of required format and language strings, stored without validation.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class BrainOutput(
    val format: String,
    val language: String,
)
