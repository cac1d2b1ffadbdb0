/*
 * Serializable social limits: persistence and message status text, caps on thread messages, custom
 * groups and text length, plus a notice.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class SocialPolicy(
    val persistence: String,
    val messageStatus: String,
    val maxMessagesPerThread: Int,
    val maxCustomGroups: Int,
    val maxTextCharacters: Int,
    val notice: String,
)
