package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any field is missing.
 */
@Serializable
data class SupplyItem(
    val id: String,
    val herb: String,
    val category: String,
    val origin: String,
    val spec: String,
    val price: Int,
    val unit: String,
    val moq: String,
    val seller: String,
    val shopId: String,
    val image: String,
    val note: String,
    val sample: Boolean,
    // Days the demo seller needs before shipping; the shop adds them up in its checkout list.
    val leadTime: Int,
)
