/*
 * Serializable record of six plain strings for one music source channel, unvalidated.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class MusicSourceChannel(
    val id: String,
    val name: String,
    val url: String,
    val access: String,
    val license: String,
    val note: String,
)
