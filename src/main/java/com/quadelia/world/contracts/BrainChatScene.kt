/*
 * Serializable chat scene settings with a sample question and an optional sample response, null by
 * default.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class BrainChatScene(
    val id: String,
    val label: String,
    val description: String,
    val demoEnabled: Boolean,
    val sampleQuestion: String,
    val sampleResponse: BrainChatResponse? = null,
)
