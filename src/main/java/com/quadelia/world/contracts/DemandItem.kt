/*
 * Serializable demand record whose fields, including quantity, budget and createdAt, are all
 * unparsed plain strings.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class DemandItem(
    val id: String,
    val herb: String,
    val spec: String,
    val quantity: String,
    val budget: String,
    val region: String,
    val note: String,
    val createdAt: String,
)
