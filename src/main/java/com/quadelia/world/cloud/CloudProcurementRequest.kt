/*
 * Holds one herb procurement request as a kotlinx-serializable record, with quantity, unit,
 * optional terms, status, buyer and timestamps.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Every value is text, even quantity, budget and dates; the four nullable fields default to null,
 * so input may omit them when decoded.
 */
@Serializable
data class CloudProcurementRequest(
    val publicId: String,
    val herbName: String,
    val specification: String,
    val quantity: String,
    val unit: String,
    val region: String? = null,
    val neededBy: String? = null,
    val budgetMax: String? = null,
    val requirements: String? = null,
    val status: String,
    val buyerName: String,
    val createdAt: String,
    val updatedAt: String
)
