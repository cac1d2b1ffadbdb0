/*
 * Uploads the selected Uri through uploadSelected with the store, context and "cover" label;
 * UploadAvatar differs only in its label.
 */
package com.quadelia.world.cloud

import android.content.Context
import android.net.Uri

internal class UploadCover(
    private val uri: Uri,
    private val store: NativeAccountStore,
    private val context: Context
) {
    suspend fun execute() {
        uploadSelected(store, context, "cover", uri)
    }
}
