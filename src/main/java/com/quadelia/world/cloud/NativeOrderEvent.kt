/*
 * Serializable record of one order action, with an optional status change and note, plus its
 * creation time as text.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeOrderEvent(
    val orderId: Long,
    val action: String,
    val fromStatus: String? = null,
    val toStatus: String? = null,
    val note: String? = null,
    val createdAt: String,
)
