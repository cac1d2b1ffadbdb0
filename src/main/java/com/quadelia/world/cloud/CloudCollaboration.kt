/*
 * Serializable collaboration record whose nullable fields default to null, so payloads that omit
 * them still decode.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudCollaboration(
  val publicId: String,
  val quotePublicId: String? = null,
  val status: String,
  val note: String? = null,
  val createdAt: String,
  val updatedAt: String,
  val completedAt: String? = null,
  val buyerView: Boolean,
  val supplierView: Boolean,
)
