/*
 * Serializable record of one follow request, giving requester and target ids, status and creation
 * time.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeFollowRequest(
    val publicId: String,
    val requesterId: Long,
    val targetId: Long,
    val status: String,
    val createdAt: String,
)
