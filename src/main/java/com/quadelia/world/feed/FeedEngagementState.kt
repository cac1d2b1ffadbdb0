/*
 * Immutable engagement snapshot: a set of ids per action, plus playback speed and autoplay.
 */
package com.quadelia.world.feed

data class FeedEngagementState(
    val likedIds: Set<String>,
    val favoriteIds: Set<String>,
    val followedCreatorIds: Set<String>,
    val notInterestedIds: Set<String>,
    val playbackSpeed: Float,
    val autoplay: Boolean,
)
