/*
 * Models one creator post for kotlinx.serialization, carrying its text, status and engagement
 * counts.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the input, so the counts then read as zero and cover
 * stays null.
 */
@Serializable
data class NativeCreatorPost(
    val publicId: String,
    val herbName: String,
    val caption: String,
    val status: String,
    val cover: String? = null,
    val publishedAt: String? = null,
    val likes: Int = 0,
    val saves: Int = 0,
    val comments: Int = 0,
    val views: Int = 0,
    val uniqueViewers: Int = 0,
)
