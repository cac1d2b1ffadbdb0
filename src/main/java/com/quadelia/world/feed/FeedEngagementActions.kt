/*
 * Bundles eight engagement callbacks into one value; item actions receive the VideoContent, follow
 * receives a String, and speed and autoplay receive their new setting.
 */
package com.quadelia.world.feed

import com.quadelia.world.contracts.VideoContent

data class FeedEngagementActions(
    val onLike: (VideoContent) -> Unit,
    val onToggleLike: (VideoContent) -> Unit,
    val onToggleFavorite: (VideoContent) -> Unit,
    val onToggleFollow: (String) -> Unit,
    val onSpeedChange: (Float) -> Unit,
    val onAutoplayChange: (Boolean) -> Unit,
    val onNotInterested: (VideoContent) -> Unit,
    val onRestoreRecommendations: () -> Unit,
)
