/*
 * Serializable record of one action on a session, with optional from and to status strings, an
 * optional note and a required text timestamp.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeLiveEvent(
    val sessionId: Long,
    val action: String,
    val fromStatus: String? = null,
    val toStatus: String? = null,
    val note: String? = null,
    val createdAt: String,
)
