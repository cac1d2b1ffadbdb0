/*
 * Accepts an incoming follow request by passing its inner request's public id and true to
 * respondFollow.
 */
package com.quadelia.world.cloud

internal class AcceptFollowRequest(
    private val store: NativeAccountStore,
    private val item: NativeIncomingFollowRequest
) {
    suspend fun execute() {
        store.respondFollow(item.request.publicId, true)
    }
}
