/*
 * Immutable, serializable record of app-wide details, holding two names, an architecture string
 * and the ids of its home and brain modules.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class AppInfo(
    val name: String,
    val englishName: String,
    val homeModuleId: String,
    val brainModuleId: String,
    val architecture: String
)
