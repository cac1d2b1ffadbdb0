/*
 * Asks the store to cancel an order, identified solely by its public id.
 */
package com.quadelia.world.cloud

internal suspend fun cancelNativeOrder(store: NativeAccountStore, order: NativeOrder) {
    store.cancelOrder(order.publicId)
}
