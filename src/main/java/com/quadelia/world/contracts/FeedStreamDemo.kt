/*
 * Immutable serializable record holding an id, label and notice, all non-null strings.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class FeedStreamDemo(
    val id: String,
    val label: String,
    val notice: String
)
