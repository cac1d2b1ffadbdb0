/*
 * Pairs a creator with one page of videos; nextCursor defaults to null when absent.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudCreatorPage(
    val creator: CloudCreator,
    val items: List<CloudVideo>,
    val nextCursor: String? = null,
)
