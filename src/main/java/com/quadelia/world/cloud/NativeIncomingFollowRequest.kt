/*
 * Serializable follow request paired with the requester's optional name and avatar, null when
 * absent.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeIncomingFollowRequest(
    val request: NativeFollowRequest,
    val requesterName: String? = null,
    val requesterAvatar: String? = null,
)
