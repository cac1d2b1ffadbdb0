/*
 * Serializable room description in which every field, layout and schedule included, is kept as a
 * plain string with no parsing or checks.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class LiveRoom(
    val id: String,
    val title: String,
    val host: String,
    val layout: String,
    val videoId: String,
    val schedule: String
)
