/*
 * Groups a base's string identifiers and descriptive text with a PlotInfo and a FarmActivity list
 * into one serializable record.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * The generated serializer compiles only if PlotInfo and FarmActivity are serializable too.
 */
@Serializable
data class IndustryBase(
    val directoryBaseId: String,
    val herbId: String,
    val herb: String,
    val name: String,
    val location: String,
    val landscape: String,
    val archiveNote: String,
    val plot: PlotInfo,
    val activities: List<FarmActivity>
)
