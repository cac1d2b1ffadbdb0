/*
 * Holds a brain task draft as a data class that kotlinx.serialization can encode and decode,
 * grouping its source, context, evidence, constraints, review items and output.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates a serializer here, so each nested property type such as
 * BrainSource must itself be serializable.
 */
@Serializable
data class BrainTaskDraft(
    val schema: String,
    val taskId: String,
    val createdAt: String,
    val source: BrainSource,
    val taskType: String,
    val objective: String,
    val context: List<BrainContextItem>,
    val evidence: List<BrainEvidence>,
    val constraints: List<String>,
    val humanReview: List<String>,
    val output: BrainOutput,
    val reviewRequired: Boolean,
    val status: String
)
