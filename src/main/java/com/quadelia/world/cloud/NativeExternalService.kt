/*
 * Serializable record of three strings (status, label and detail), all of them required when
 * decoding.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeExternalService(
    val status: String,
    val label: String,
    val detail: String
)
