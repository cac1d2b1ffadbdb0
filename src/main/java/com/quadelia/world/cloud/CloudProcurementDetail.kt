/*
 * Bundles a cloud procurement request with quotes, events, permissions and a boundary string into
 * one serializable value.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Since collaboration and eventsNextCursor default to null, kotlinx.serialization lets input leave
 * them out.
 */
@Serializable
data class CloudProcurementDetail(
    val request: CloudProcurementRequest,
    val quotes: List<CloudQuote>,
    val collaboration: CloudCollaboration? = null,
    val events: List<CloudProcurementEvent>,
    val eventsNextCursor: String? = null,
    val permissions: CloudProcurementPermissions,
    val boundary: String,
)
