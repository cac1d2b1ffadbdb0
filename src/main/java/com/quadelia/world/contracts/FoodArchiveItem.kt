/*
 * Holds one food entry as plain strings plus an alias list, which kotlinx.serialization can encode
 * and decode.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any field is missing from the input.
 */
@Serializable
data class FoodArchiveItem(
    val id: String,
    val name: String,
    val aliases: List<String>,
    val kind: String,
    val category: String,
    val part: String,
    val scope: String,
    val sourceTitle: String,
    val sourceUrl: String,
    val note: String,
    val caution: String,
    val intro: String,
    val storage: String,
    val review: String
)
