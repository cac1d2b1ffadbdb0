/*
 * Holds serializable engagement content (policy, profile defaults, and per-video creator and
 * danmaku lists), with lookups that pick a video's entry by its id.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class EngagementContent(
    val schema: String,
    val version: Int,
    val dataMode: String,
    val notice: String,
    val policy: EngagementPolicy,
    val defaultProfile: LocalProfileDefaults,
    val creatorDirectory: List<CreatorDirectoryEntry>,
    val danmaku: List<DanmakuDemo>,
) {
    /**
     * `single` throws unless exactly one entry matches, so each videoId must appear once in each
     * list; a missing or duplicated id fails rather than returning null.
     */
    fun creatorFor(videoId: String): CreatorDirectoryEntry = creatorDirectory.single { it.videoId == videoId }
    fun danmakuFor(videoId: String): String = danmaku.single { it.videoId == videoId }.text
}
