/*
 * Serializable record of one after-sale entry, linked to its order through orderId.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeAfterSale(
    val publicId: String,
    val orderId: Long,
    val kind: String,
    val reason: String,
    val detail: String,
    val status: String,
    val createdAt: String,
    val resolvedAt: String? = null,
)
