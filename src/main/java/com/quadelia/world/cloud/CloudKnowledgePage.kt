/*
 * Wraps one page of summaries with an optional cursor, which is null when left out.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudKnowledgePage(val items: List<CloudKnowledgeSummary>, val nextCursor: String? = null)
