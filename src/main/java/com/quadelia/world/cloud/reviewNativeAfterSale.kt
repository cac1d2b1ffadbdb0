/*
 * Sends a review decision for an after-sale, taking the note from Compose state.
 */
package com.quadelia.world.cloud

import androidx.compose.runtime.MutableState

internal suspend fun reviewNativeAfterSale(
    store: NativeAccountStore,
    sale: NativeAfterSale,
    decision: String,
    reviewNote: MutableState<String>,
) {
    // Only the note is trimmed; the decision string is passed through unchanged.
    store.reviewAfterSale(sale.publicId, decision, reviewNote.value.trim())
}
