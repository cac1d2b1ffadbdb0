/*
 * Serializable server reply for an upload: public id, status, size and message.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeVideoUploadResult(
    val publicId: String,
    val status: String,
    val sizeBytes: Long,
    val message: String,
)
