/*
 * A private-account flag plus three visibility settings kept as unchecked strings.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to the defaults below.
 */
@Serializable
data class NativeContentPrivacyValues(
    val privateAccount: Boolean = false,
    val followingVisibility: String = "everyone",
    val likedVisibility: String = "nobody",
    val savedVisibility: String = "nobody",
)
