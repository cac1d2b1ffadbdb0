/*
 * Describes one account's public profile as seen by a viewer, carrying display fields alongside
 * viewer-relative access and follow flags.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Only accountId, name and handle lack defaults, so kotlinx.serialization requires just those
 * three when decoding; others fall back to the defaults shown.
 */
@Serializable
data class NativePublicProfile(
    val accountId: Long,
    val name: String,
    val handle: String,
    val bio: String = "",
    val region: String = "",
    val avatar: String? = null,
    val cover: String? = null,
    val fallbackAvatar: String? = null,
    val privateAccount: Boolean = false,
    val canViewContent: Boolean = true,
    val viewerFollowing: Boolean = false,
    val viewerIsOwner: Boolean = false,
    val pendingFollowRequest: NativePendingFollowRequest? = null,
    val followerCount: Int = 0,
)
