/*
 * Holds one evidence record for kotlinx.serialization, with declared herb details, a statement,
 * two integer scores, a raw JSON breakdown, review status and its shots.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * When decoding, a key without a default must be present or decoding fails, while an absent
 * nullable key becomes null.
 */
@Serializable
data class CloudEvidence(
    val publicId: String,
    val sourceKind: String,
    val sourceReference: String? = null,
    val captureContext: String? = null,
    val herbNameDeclared: String? = null,
    val originDeclared: String? = null,
    val processDeclared: String? = null,
    val statement: String,
    val completenessScore: Int,
    val evidenceScore: Int,
    val scoreBreakdown: JsonElement? = null,
    val platformStatus: String,
    val platformNote: String? = null,
    val reviewedAt: String? = null,
    val revision: Int,
    val updatedAt: String,
    val shots: List<CloudEvidenceShot>,
    val boundary: String
)
