/*
 * Holds one cloud video record decoded with kotlinx.serialization, and derives from it the
 * creator's handle and the source to play.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the serialized input; decoding needs all the others.
 */
@Serializable
data class CloudVideo(
    val publicId: String,
    val creatorAccountId: Long,
    val herbName: String,
    val category: String,
    val caption: String,
    val src: String,
    val cover: String? = null,
    val hlsSrc: String? = null,
    val mediaStatus: String,
    val mediaVariants: List<CloudMediaVariant> = emptyList(),
    val author: String,
    val avatar: String,
    val publishedAt: String,
    val likeCount: Int = 0,
    val saveCount: Int = 0,
    val commentCount: Int = 0,
    val viewerLiked: Boolean = false,
    val viewerSaved: Boolean = false,
    val followerCount: Int = 0,
    val viewerFollowing: Boolean = false,
) {
    val creatorHandle: String
        get() = "@cloud_$creatorAccountId"

    /**
     * Uses hlsSrc when it is non-null and falls back to src otherwise.
     */
    val preferredSource: String
        get() = hlsSrc ?: src
}
