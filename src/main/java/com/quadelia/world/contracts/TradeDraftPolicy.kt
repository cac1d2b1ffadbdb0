/*
 * Holds six plain policy values as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * The generated serializer requires every field in input, since none has a default value.
 */
@Serializable
data class TradeDraftPolicy(
    val schema: String,
    val status: String,
    val persistence: String,
    val maxRecords: Int,
    val allowedKinds: List<String>,
    val notice: String,
)
