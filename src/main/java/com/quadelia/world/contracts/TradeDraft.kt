/*
 * Holds one trade draft as an immutable value that kotlinx.serialization can encode and decode.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * Only videoId and orderId have defaults, so only they may be missing when decoding; amount is
 * kept as given, not derived from quantity and unitPrice.
 */
@Serializable
data class TradeDraft(
    val schema: String,
    val draftId: String,
    val kind: String,
    val supplyId: String,
    val herb: String,
    val specification: String,
    val seller: String,
    val region: String,
    val quantity: Double,
    val unit: String,
    val unitPrice: Double,
    val sourceModule: String,
    val videoId: String? = null,
    val note: String,
    val amount: Double,
    val createdAt: String,
    val status: String,
    val persistence: String,
    val orderId: String? = null,
)
