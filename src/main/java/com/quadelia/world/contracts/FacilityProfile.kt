/*
 * Serializable record holding a facility's id, name, location, kind, intent and its list of check
 * strings.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class FacilityProfile(
    val id: String,
    val name: String,
    val location: String,
    val kind: String,
    val intent: String,
    val checks: List<String>,
)
