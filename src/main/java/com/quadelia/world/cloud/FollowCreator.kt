/*
 * Asks the store to follow the creator; execute suspends until that call returns.
 */
package com.quadelia.world.cloud

internal class FollowCreator(private val store: NativeAccountStore) {
    suspend fun execute() {
        store.followCreator()
    }
}
