/*
 * Serializable settings that OperationDraftFactory reads for draft status, persistence and allowed
 * kinds.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class OperationDraftPolicy(
    val schema: String,
    val status: String,
    val persistence: String,
    val maxRecords: Int,
    val allowedKinds: List<String>,
    val notice: String,
)
