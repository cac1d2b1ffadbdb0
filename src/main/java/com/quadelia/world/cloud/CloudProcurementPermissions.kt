/*
 * Carries three independent permission flags as a serializable data object.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * No flag has a default, so decoding input missing any of the three fails.
 */
@Serializable
data class CloudProcurementPermissions(
    val buyer: Boolean,
    val supplier: Boolean,
    val admin: Boolean,
)
