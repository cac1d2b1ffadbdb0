/*
 * Holds an id, a name and a relation as three strings for kotlinx.serialization.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class FriendProfile(
    val id: String,
    val name: String,
    val relation: String
)
