/*
 * Carries one proposed replacement of a field's text, with its reason, review status and note, as
 * a kotlinx.serialization value.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Decoding fails if a property without a default is missing; absent nullable ones become null.
 */
@Serializable
data class CloudKnowledgeCorrection(
    val publicId: String,
    val versionNumber: Int? = null,
    val fieldPath: String,
    val currentText: String,
    val proposedText: String,
    val reason: String,
    val status: String,
    val reviewNote: String? = null,
    val resultVersionNumber: Int? = null,
    val createdAt: String,
)
