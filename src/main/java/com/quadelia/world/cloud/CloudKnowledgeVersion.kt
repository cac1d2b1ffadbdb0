/*
 * Holds one numbered version of a cloud knowledge entry, including its content, scores and review
 * metadata, as decoded from JSON.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Decoding fails if any field without a default is missing; scoreBreakdown stays as untyped JSON,
 * and it and reviewNote may be absent.
 */
@Serializable
data class CloudKnowledgeVersion(
    val versionNumber: Int,
    val status: String,
    val title: String,
    val summary: String,
    val content: CloudKnowledgeContent,
    val changeNote: String,
    val completenessScore: Int,
    val evidenceScore: Int,
    val scoreBreakdown: JsonElement? = null,
    val reviewNote: String? = null,
    val createdAt: String,
    val updatedAt: String,
)
