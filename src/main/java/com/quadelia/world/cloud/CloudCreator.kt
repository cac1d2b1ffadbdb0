/*
 * Serializable snapshot of a creator's account, display details, follower count and the viewer's
 * follow state.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudCreator(
    val accountId: Long,
    val name: String,
    val handle: String,
    val avatar: String,
    val followerCount: Int,
    val viewerFollowing: Boolean,
)
