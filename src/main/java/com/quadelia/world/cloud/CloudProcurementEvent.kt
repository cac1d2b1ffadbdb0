/*
 * Holds one recorded procurement action; statuses and note are optional and default to null.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudProcurementEvent(
    val action: String,
    val fromStatus: String? = null,
    val toStatus: String? = null,
    val note: String? = null,
    val createdAt: String,
)
