/*
 * Logs the account out by delegating directly to the store's logout call.
 */
package com.quadelia.world.cloud

internal suspend fun logoutNativeAccount(store: NativeAccountStore) {
    store.logout()
}
