/*
 * Serializable notification record holding an id, a title and detail text.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class SocialNotification(
    val id: String,
    val title: String,
    val detail: String,
)
