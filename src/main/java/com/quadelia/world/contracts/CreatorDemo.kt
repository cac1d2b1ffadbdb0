/*
 * Serializable snapshot of a creator's counts of works, plays, likes and followers, with date and
 * notice kept as strings.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class CreatorDemo(
    val snapshotDate: String,
    val works: Int,
    val plays: Int,
    val likes: Int,
    val followers: Int,
    val notice: String
)
