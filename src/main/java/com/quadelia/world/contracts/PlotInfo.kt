/*
 * A serializable record giving a plot's id, label, terrain and note as strings.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class PlotInfo(
    val id: String,
    val label: String,
    val terrain: String,
    val note: String
)
