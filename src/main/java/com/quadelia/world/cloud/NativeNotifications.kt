package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * The bootstrap's notifications; a missing list decodes as empty.
 */
@Serializable
data class NativeNotifications(
    val items: List<NativeNotification> = emptyList(),
)
