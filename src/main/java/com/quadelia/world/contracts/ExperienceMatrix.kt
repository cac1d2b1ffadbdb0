package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * Serializable, so renaming a property changes the expected JSON key.
 */
@Serializable
data class ExperienceMatrix(
    val schema: String,
    val version: Int,
    val snapshotDate: String,
    val title: String,
    val referenceNotice: String,
    val statusLabels: Map<String, String>,
    val dependencyLabels: Map<String, String>,
    val items: List<ExperienceItem>,
)
