/*
 * Groups a knowledge record with a version, its evidence, version references, corrections and a
 * boundary string into one kotlinx-serializable value.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudKnowledgeDetail(
    val record: CloudKnowledgeRecord,
    val version: CloudKnowledgeVersion,
    val evidence: List<CloudKnowledgeEvidence>,
    val versions: List<CloudKnowledgeVersionRef>,
    val corrections: List<CloudKnowledgeCorrection>,
    val boundary: String,
)
