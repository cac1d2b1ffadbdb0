/*
 * Rejects an incoming follow request with the same respondFollow call used for accepting, but
 * passing false.
 */
package com.quadelia.world.cloud

internal class RejectFollowRequest(
    private val store: NativeAccountStore,
    private val item: NativeIncomingFollowRequest
) {
    suspend fun execute() {
        store.respondFollow(item.request.publicId, false)
    }
}
