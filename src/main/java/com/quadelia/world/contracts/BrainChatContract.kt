/*
 * Holds a chat contract's descriptive strings with its endpoint, policy, scenes, response fixtures
 * and SSE settings, read or written as one serialized object.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails with a missing-field error unless every field is
 * present in the input.
 */
@Serializable
data class BrainChatContract(
    val schema: String,
    val version: String,
    val snapshotDate: String,
    val title: String,
    val state: String,
    val dataMode: String,
    val notModelAnswerLabel: String,
    val endpoint: BrainChatEndpoint,
    val policy: BrainChatPolicy,
    val scenes: List<BrainChatScene>,
    val warningFixture: BrainChatResponse,
    val errorFixtures: List<BrainChatErrorFixture>,
    val sse: BrainChatSse,
)
