/*
 * Serializable record for a country: code, name and native name, region, languages, archive focus
 * entries and a note.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CountryProfile(
    val code: String,
    val name: String,
    val nativeName: String,
    val region: String,
    val languages: List<String>,
    val archiveFocus: List<String>,
    val note: String
)
