/*
 * Serializable record of one numbered version: status, change note, two integer scores, and its
 * creation time as text.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudKnowledgeVersionRef(
    val id: Long,
    val versionNumber: Int,
    val status: String,
    val changeNote: String,
    val completenessScore: Int,
    val evidenceScore: Int,
    val createdAt: String
)
