/*
 * Carries a chat policy as plain serializable data: two numeric limits, three text settings, five
 * boolean flags and a list of excluded capabilities.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless every field is present.
 */
@Serializable
data class BrainChatPolicy(
    val persistence: String,
    val maxMessages: Int,
    val maxTextCharacters: Int,
    val defaultDisclaimer: String,
    val sensitiveInput: String,
    val modelAnswerGeneration: Boolean,
    val serverDispatch: Boolean,
    val realMedicalAdvice: Boolean,
    val realTraceability: Boolean,
    val realTimePricing: Boolean,
    val excludedCapabilities: List<String>,
)
