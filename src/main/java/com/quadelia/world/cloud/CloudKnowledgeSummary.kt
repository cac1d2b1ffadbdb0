/*
 * Plain serializable record of one knowledge item's metadata and scores.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * The scores and updatedAt are stored as given, with no range or format checks.
 */
@Serializable
data class CloudKnowledgeSummary(
    val publicId: String,
    val kind: String,
    val versionNumber: Int,
    val title: String,
    val summary: String,
    val completenessScore: Int,
    val evidenceScore: Int,
    val author: String,
    val updatedAt: String
)
