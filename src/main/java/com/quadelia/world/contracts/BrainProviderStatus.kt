/*
 * Record of schema, protocol, state, four boolean flags and a message.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding requires every one.
 */
@Serializable
data class BrainProviderStatus(
    val schema: String,
    val protocol: String,
    val state: String,
    val serverValidation: Boolean,
    val modelConnected: Boolean,
    val dispatchEnabled: Boolean,
    val persisted: Boolean,
    val message: String,
)
