package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * One page of video.published or video.search; a null nextCursor marks the last page.
 */
@Serializable
data class CloudVideoPage(
    val items: List<CloudVideo>,
    val nextCursor: String? = null,
)
