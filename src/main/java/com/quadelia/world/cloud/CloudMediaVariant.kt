/*
 * Serializable record pairing a string identifier with integer width, height and bandwidth.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudMediaVariant(
    val id: String,
    val width: Int,
    val height: Int,
    val bandwidth: Int
)
