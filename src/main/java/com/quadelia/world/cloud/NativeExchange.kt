/*
 * Serializable record of a token, its lifetime in seconds, and its session user.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeExchange(
    val token: String,
    val expiresInSeconds: Long,
    val user: NativeSessionUser
)
