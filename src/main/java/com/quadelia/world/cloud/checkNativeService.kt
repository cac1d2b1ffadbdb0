/*
 * Forwards a service check for the given kind string straight to the store.
 */
package com.quadelia.world.cloud

internal suspend fun checkNativeService(store: NativeAccountStore, kind: String) {
    store.checkService(kind)
}
