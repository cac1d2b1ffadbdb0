/*
 * Bundles string persistence and account-state settings, integer caps on drafts, notes, orders,
 * reviews and text length, and boolean switches into one immutable serializable value.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization requires every field to be present when
 * decoding.
 */
@Serializable
data class ExpansionPolicies(
    val localPersistence: String,
    val sessionPersistence: String,
    val maxSessionDrafts: Int,
    val maxCollectionNotes: Int,
    val maxLocalOrders: Int,
    val maxAfterSaleDrafts: Int,
    val maxSubtitleReviews: Int,
    val maxTextCharacters: Int,
    val accountState: String,
    val cloudSync: Boolean,
    val realPayments: Boolean,
    val realLogistics: Boolean,
    val realPublishing: Boolean,
    val realLocation: Boolean,
    val realModel: Boolean,
)
