/*
 * Cancels a sent follow request through the store, keyed by its public id.
 */
package com.quadelia.world.cloud

internal class CancelFollowRequest(
    private val store: NativeAccountStore,
    private val item: NativeFollowRequest
) {
    suspend fun execute() {
        store.cancelFollow(item.publicId)
    }
}
