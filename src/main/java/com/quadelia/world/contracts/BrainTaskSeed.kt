/*
 * Serializable input naming a module id, with an optional content id, title and objective.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class BrainTaskSeed(
    val module: String,
    val contentId: String? = null,
    val contentTitle: String? = null,
    val objective: String? = null,
)
