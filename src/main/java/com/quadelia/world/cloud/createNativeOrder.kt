/*
 * Requests a new order using the inner collaboration's public id, not the wrapper's.
 */
package com.quadelia.world.cloud

internal suspend fun createNativeOrder(store: NativeAccountStore, collaboration: NativeAvailableCollaboration) {
    store.createOrder(collaboration.collaboration.publicId)
}
