/*
 * Serializable reply record pairing an answer text with its sources, block status and tracing
 * fields.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class BrainChatResponse(
    val answer: String,
    val disclaimer: String,
    val sources: List<String>,
    val blocked: Boolean,
    val rule: String? = null,
    val scene: String,
    val trace_id: String,
)
