/*
 * Holds one trade order's values as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * Only videoId may be absent from decoded input; every other field lacks a default and must be
 * present.
 */
@Serializable
data class TradeOrderInput(val supplyId: String, val herb: String, val specification: String, val seller: String, val region: String, val quantity: Double, val unit: String, val unitPrice: Double, val sourceModule: String, val videoId: String? = null, val note: String, val amount: Double)
