package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * One chat turn as the request sends it; the property names are the JSON keys.
 */
@Serializable
data class BrainChatMessage(val role: String, val content: String)
