/*
 * Carries an image's MIME type with its raw bytes; generated equality compares the byte array by
 * reference, not contents.
 */
package com.quadelia.world.cloud

internal data class NativeProfileImageSelection(
    val mimeType: String,
    val bytes: ByteArray,
)
