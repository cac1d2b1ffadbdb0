/*
 * Splits follow requests into incoming and outgoing lists; each list is empty when absent from
 * serialized input.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeFollowRequests(
    val incoming: List<NativeIncomingFollowRequest> = emptyList(),
    val outgoing: List<NativeFollowRequest> = emptyList(),
)
