/*
 * Serializable chat message holding an id, a sender and text.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * None of the three fields is nullable or has a default.
 */
@Serializable
data class ChatMessage(val id: String, val sender: String, val text: String)
