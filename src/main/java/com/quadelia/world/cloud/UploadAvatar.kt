/*
 * Uploads the selected Uri through uploadSelected with the store, context and "avatar" label;
 * UploadCover differs only in its label.
 */
package com.quadelia.world.cloud

import android.content.Context
import android.net.Uri

internal class UploadAvatar(
    private val uri: Uri,
    private val store: NativeAccountStore,
    private val context: Context
) {
    suspend fun execute() {
        uploadSelected(store, context, "avatar", uri)
    }
}
