/*
 * Submits an after-sale request for an order, reading reason and detail from Compose state.
 */
package com.quadelia.world.cloud

import androidx.compose.runtime.MutableState

internal suspend fun requestNativeAfterSale(
    store: NativeAccountStore,
    order: NativeOrder,
    reason: MutableState<String>,
    detail: MutableState<String>,
) {
    // Both texts are read at call time and trimmed, so surrounding whitespace never reaches the
    // store.
    store.requestAfterSale(order.publicId, reason.value.trim(), detail.value.trim())
}
