/*
 * Holds one knowledge record's identifiers, status and viewer flags, serializable with
 * kotlinx.serialization.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Only currentVersionNumber has a default, so decoding accepts input without it.
 */
@Serializable
data class CloudKnowledgeRecord(
    val publicId: String,
    val kind: String,
    val status: String,
    val ownerView: Boolean,
    val privilegedView: Boolean,
    val currentVersionNumber: Int? = null
)
