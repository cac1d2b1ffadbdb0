/*
 * Serializable record of an HTTP status, error code, user message and retry flag.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class BrainChatErrorFixture(
  val httpStatus: Int,
  val code: String,
  val userMessage: String,
  val retryable: Boolean,
)
