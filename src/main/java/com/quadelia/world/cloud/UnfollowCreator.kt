/*
 * Asks the store to unfollow the creator; execute suspends until that call returns.
 */
package com.quadelia.world.cloud

internal class UnfollowCreator(private val store: NativeAccountStore) {
    suspend fun execute() {
        store.unfollowCreator()
    }
}
