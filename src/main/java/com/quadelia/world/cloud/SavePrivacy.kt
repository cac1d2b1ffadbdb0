/*
 * Saves the privacy values held in the Compose state, reading them when execute runs rather than
 * when the object is built.
 */
package com.quadelia.world.cloud

import androidx.compose.runtime.MutableState

internal class SavePrivacy(
    private val store: NativeAccountStore,
    private val privacy: MutableState<NativeContentPrivacyValues>
) {
    suspend fun execute() {
        store.savePrivacy(privacy.value)
    }
}
