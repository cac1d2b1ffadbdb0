/*
 * Asks the store to cancel an after-sale, passing only its public id.
 */
package com.quadelia.world.cloud

internal suspend fun cancelNativeAfterSale(store: NativeAccountStore, sale: NativeAfterSale) {
    store.cancelAfterSale(sale.publicId)
}
