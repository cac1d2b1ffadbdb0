/*
 * Serializable farm activity record with title and detail; the date is kept as plain text.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class FarmActivity(
    val id: String,
    val date: String,
    val title: String,
    val detail: String,
)
