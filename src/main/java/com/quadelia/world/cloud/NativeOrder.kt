/*
 * Carries one order record through kotlinx.serialization, keeping quantity, amount and all
 * statuses as plain strings.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Only currency has a default, so only it may be missing from decoded input.
 */
@Serializable
data class NativeOrder(
    val id: Long,
    val publicId: String,
    val herbName: String,
    val specification: String,
    val quantity: String,
    val unit: String,
    val amount: String,
    val currency: String = "CNY",
    val status: String,
    val paymentStatus: String,
    val logisticsStatus: String,
    val buyerName: String,
    val supplierName: String,
    val viewerRole: String,
    val createdAt: String
)
