/*
 * Asks the store to load the creator; execute suspends until that call returns.
 */
package com.quadelia.world.cloud

internal class LoadCreator(private val store: NativeAccountStore) {
    suspend fun execute() {
        store.loadCreator()
    }
}
