/*
 * Serializable page of procurement requests with an optional, null-by-default next cursor.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudProcurementPage(
    val items: List<CloudProcurementRequest>,
    val nextCursor: String? = null,
)
