/*
 * Holds a video identifier and its text as a kotlinx-serializable value.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class DanmakuDemo(
    val videoId: String,
    val text: String,
)
