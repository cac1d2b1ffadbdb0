/*
 * Serializable payload pairing a video's public id with its evidence; evidence defaults to null,
 * so payloads without it still decode.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudEvidenceResponse(
    val videoPublicId: String,
    val evidence: CloudEvidence? = null
)
