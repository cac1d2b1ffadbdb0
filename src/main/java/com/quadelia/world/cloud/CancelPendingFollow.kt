/*
 * Cancels the profile's pending follow request by public id; when none is pending, execute does
 * nothing.
 */
package com.quadelia.world.cloud

internal class CancelPendingFollow(
    private val store: NativeAccountStore,
    private val creator: NativePublicProfile
) {
    suspend fun execute() {
        creator.pendingFollowRequest?.let { store.cancelFollow(it.publicId) }
    }
}
