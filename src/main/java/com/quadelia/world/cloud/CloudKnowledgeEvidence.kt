/*
 * Carries one serializable piece of evidence, pairing a publisher statement with a platform status
 * and an optional note.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be left out when decoding.
 */
@Serializable
data class CloudKnowledgeEvidence(
    val kind: String,
    val title: String,
    val sourceLabel: String,
    val sourceUrl: String? = null,
    val observedAt: String? = null,
    val publisherStatement: String,
    val platformStatus: String,
    val platformNote: String? = null
)
