/*
 * Serializable record of one evidence shot: its kind, source timestamp and observation text.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudEvidenceShot(
    val kind: String,
    val sourceTimeMs: Long,
    val observation: String
)
