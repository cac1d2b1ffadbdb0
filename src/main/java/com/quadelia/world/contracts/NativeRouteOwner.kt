/*
 * Pairs one route with its Android owner, iOS owner and kind, all as serializable strings.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class NativeRouteOwner(
    val route: String,
    val androidOwner: String,
    val iosOwner: String,
    val kind: String,
)
