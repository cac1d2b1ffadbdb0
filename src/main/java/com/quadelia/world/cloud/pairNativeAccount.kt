/*
 * Starts account pairing by delegating directly to the store's pair call.
 */
package com.quadelia.world.cloud

internal suspend fun pairNativeAccount(store: NativeAccountStore) {
    store.pair()
}
