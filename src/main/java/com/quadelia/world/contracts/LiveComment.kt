/*
 * Serializable record of one comment, made only of plain strings and tied to a room through
 * roomId.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class LiveComment(
    val id: String,
    val roomId: String,
    val author: String,
    val text: String
)
