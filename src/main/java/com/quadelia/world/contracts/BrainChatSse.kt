/*
 * Serializable stream settings: delta field name, done marker, completed fields, retry delays in
 * milliseconds, attempt cap and demo flag.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class BrainChatSse(
    val deltaField: String,
    val doneMarker: String,
    val completedFields: List<String>,
    val retryDelaysMs: List<Int>,
    val maxAttempts: Int,
    val implementedInDemo: Boolean,
)
