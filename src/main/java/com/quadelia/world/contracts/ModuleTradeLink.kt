/*
 * Serializable value holding a module id, action and boundary as strings.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ModuleTradeLink(
    val moduleId: String,
    val action: String,
    val boundary: String,
)
