/*
 * Upload input whose stream factory is invoked lazily to read the file.
 */
package com.quadelia.world.cloud

import java.io.InputStream

data class NativeVideoUploadSource(
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val openStream: () -> InputStream,
)
