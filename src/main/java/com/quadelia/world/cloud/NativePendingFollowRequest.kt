/*
 * Serializable record of one pending follow request, identified only by its publicId string.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativePendingFollowRequest(
    val publicId: String,
)
