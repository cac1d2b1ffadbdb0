package com.quadelia.world.cloud

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the picked image through the ContentResolver and uploads it as the avatar or cover. At
 * most one buffer over 5 MiB is read, so NativeCloudApi's size check still rejects a larger file
 * without loading it whole; the type comes from the resolver and is checked there too.
 */
internal suspend fun uploadSelected(store: NativeAccountStore, context: Context, kind: String, uri: Uri) {
    val resolver = context.contentResolver
    val selection = runCatching {
        withContext(Dispatchers.IO) {
            NativeProfileImageSelection(
                mimeType = resolver.getType(uri).orEmpty(),
                bytes = resolver.openInputStream(uri)?.use { input ->
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (out.size() <= 5_242_880) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                    }
                    out.toByteArray()
                } ?: ByteArray(0),
            )
        }
    }.getOrElse {
        store.message = it.message ?: "无法读取所选图片"
        return
    }
    store.uploadProfileImage(kind, selection.mimeType, selection.bytes)
}
