/*
 * Immutable bundle of integer counts for engagement and works, serializable through
 * kotlinx.serialization.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Every count defaults to zero, so decoding still succeeds when the input leaves any count out.
 */
@Serializable
data class NativeCreatorSummary(
    val likes: Int = 0,
    val saves: Int = 0,
    val comments: Int = 0,
    val views: Int = 0,
    val uniqueViewers: Int = 0,
    val followers: Int = 0,
    val works: Int = 0,
    val publishedWorks: Int = 0,
    val pendingWorks: Int = 0,
)
