/*
 * Wraps a NativeLiveEvent with an optional actor name, serialized together as one row.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeLiveEventRow(
    val event: NativeLiveEvent,
    val actorName: String? = null,
)
