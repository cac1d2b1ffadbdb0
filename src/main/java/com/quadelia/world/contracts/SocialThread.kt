/*
 * Serializable thread record carrying an id, kind, title, member strings and its ChatMessage list.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class SocialThread(
    val id: String,
    val kind: String,
    val title: String,
    val members: List<String>,
    val messages: List<ChatMessage>,
)
