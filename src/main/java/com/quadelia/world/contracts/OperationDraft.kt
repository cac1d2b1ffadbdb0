/*
 * Carries one draft operation's identity, target, order details and status, all as strings.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs every key present.
 */
@Serializable
data class OperationDraft(
    val schema: String,
    val draftId: String,
    val kind: String,
    val targetId: String,
    val title: String,
    val specification: String,
    val quantity: String,
    val region: String,
    val note: String,
    val createdAt: String,
    val status: String,
    val persistence: String,
)
