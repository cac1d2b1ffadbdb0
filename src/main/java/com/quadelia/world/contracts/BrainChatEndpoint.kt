/*
 * Serializable record describing how a chat request is sent, and flagging whether its service
 * address and key are supplied.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class BrainChatEndpoint(
  val method: String,
  val path: String,
  val transport: String,
  val sceneHeader: String,
  val authorizationHeader: String,
  val apiKeyPlacement: String,
  val serviceAddressProvided: Boolean,
  val apiKeyProvided: Boolean,
  val networkCallsInDemo: Boolean,
)
