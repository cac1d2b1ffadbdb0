/*
 * Names a module and route, with an optional content id and title.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * Only the two content fields may be left out when decoding; they become null.
 */
@Serializable
data class BrainSource(
    val module: String,
    val contentId: String? = null,
    val contentTitle: String? = null,
    val route: String,
)
