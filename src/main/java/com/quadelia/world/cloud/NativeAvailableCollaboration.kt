/*
 * Serializable bundle that pairs a collaboration with its procurement request and quote.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeAvailableCollaboration(
    val collaboration: CloudCollaboration,
    val request: CloudProcurementRequest,
    val quote: CloudQuote,
)
