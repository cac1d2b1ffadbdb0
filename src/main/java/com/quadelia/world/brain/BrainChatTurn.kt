/*
 * One chat exchange: id, user text, request, plus optional response and error, both null by
 * default.
 */
package com.quadelia.world.brain

import com.quadelia.world.contracts.BrainChatErrorFixture
import com.quadelia.world.contracts.BrainChatRequest
import com.quadelia.world.contracts.BrainChatResponse

internal data class BrainChatTurn(
  val id: String,
  val userText: String,
  val request: BrainChatRequest,
  val response: BrainChatResponse? = null,
  val error: BrainChatErrorFixture? = null,
)
