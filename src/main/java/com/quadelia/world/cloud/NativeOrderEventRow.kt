/*
 * Pairs an order event with an optional actor name so both serialize as one row.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeOrderEventRow(
    val event: NativeOrderEvent,
    val actorName: String? = null,
)
