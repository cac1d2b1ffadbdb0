/*
 * Immutable, serializable record for one module, giving its id, an integer order, display text,
 * route and icon strings, and a brain flag.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class QuadeliaModule(
    val id: String,
    val order: Int,
    val name: String,
    val subtitle: String,
    val route: String,
    val icon: String,
    val brainEnabled: Boolean
)
