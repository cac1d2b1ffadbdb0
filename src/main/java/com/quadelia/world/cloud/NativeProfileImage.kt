/*
 * Serializable record pairing a profile image's kind with its path string.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeProfileImage(
    val kind: String,
    val path: String,
)
