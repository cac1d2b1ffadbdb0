package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * A null readAt marks the notification as unread.
 */
@Serializable
data class NativeNotification(
    val publicId: String,
    val title: String,
    val createdAt: String,
    val readAt: String? = null,
)
