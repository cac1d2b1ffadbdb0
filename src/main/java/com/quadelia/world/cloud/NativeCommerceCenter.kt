/*
 * Bundles a commerce snapshot: orders, order events, after-sales, collaborations and service
 * entries.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * The lists default to empty, so absent keys still decode; services has no default and is
 * required.
 */
@Serializable
data class NativeCommerceCenter(
    val orders: List<NativeOrder> = emptyList(),
    val events: List<NativeOrderEventRow> = emptyList(),
    val afterSales: List<NativeAfterSale> = emptyList(),
    val availableCollaborations: List<NativeAvailableCollaboration> = emptyList(),
    val services: NativeCommerceServices,
)
