package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * Localized demo bulletin with its kind, country and package note.
 */
@Serializable
data class DemoBulletin(
    val id: String,
    val kind: String,
    val countryCode: String,
    val language: String,
    val title: String,
    val summary: String,
    val packageNote: String
)
