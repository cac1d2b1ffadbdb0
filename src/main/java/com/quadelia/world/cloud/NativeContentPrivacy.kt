/*
 * Nests the privacy values under one content field for kotlinx serialization.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeContentPrivacy(
    val content: NativeContentPrivacyValues,
)
