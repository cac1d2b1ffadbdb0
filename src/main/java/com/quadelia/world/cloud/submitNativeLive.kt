package com.quadelia.world.cloud

import androidx.compose.runtime.MutableState

internal suspend fun submitNativeLive(
    editing: String?,
    store: NativeAccountStore,
    input: NativeLiveInput,
    editingPublicId: MutableState<String?>,
) {
    // No public id being edited means a new live is created
    if (editing == null) {
        store.createLive(input)
    } else {
        store.updateLive(editing, input)
    }
    // Cleared only after the store call returns, so a thrown failure keeps the edit open.
    editingPublicId.value = null
}
