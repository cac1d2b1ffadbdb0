/*
 * Immutable kotlinx-serializable record of four required strings, compared by value as a data
 * class.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class BrainContextItem(
    val id: String,
    val label: String,
    val value: String,
    val source: String,
)
