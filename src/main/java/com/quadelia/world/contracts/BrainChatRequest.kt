/*
 * Serializable chat request body: messages, optional session identifier, and streaming off by
 * default.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class BrainChatRequest(
    val messages: List<BrainChatMessage>,
    val session_id: String? = null,
    val stream: Boolean = false,
)
