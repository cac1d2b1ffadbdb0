/*
 * Carries one supplier quote as serializable data, keeping prices, quantities, amounts and
 * timestamps as unparsed strings.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Only note has a default value, so serialized input may leave it out.
 */
@Serializable
data class CloudQuote(
    val publicId: String,
    val supplierName: String,
    val supplierAccountId: Long,
    val unitPrice: String,
    val availableQuantity: String,
    val amount: String,
    val leadTimeDays: Int,
    val validUntil: String,
    val note: String? = null,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val viewerOwn: Boolean
)
