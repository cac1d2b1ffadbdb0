/*
 * Checks a scene and some text against a contract, then builds a non-streaming request holding one
 * user message. It also encodes that request as pretty-printed JSON.
 */
package com.quadelia.world.contracts

import java.util.UUID
import kotlinx.serialization.json.Json

object BrainChatRequestFactory {
    private val encoder = Json { prettyPrint = true }

    fun create(
        contract: BrainChatContract,
        scene: String,
        content: String,
        sessionId: String? = null,
    ): BrainChatRequest {
        // The scene lookup runs first, so an unknown id fails before the shenfang and demoEnabled
        // checks.
        val definition = contract.scenes.firstOrNull { it.id == scene } ?: throw IllegalArgumentException("未知对话场景")
        require(scene != "shenfang") { "当前不开放 AI 审方或处方收集" }
        require(definition.demoEnabled) { "当前场景未开放界面联调" }
        val clean = content.trim()
        require(clean.isNotEmpty()) { "请输入联调文字" }
        // The limit applies to the trimmed text, so surrounding whitespace does not count toward
        // it.
        require(clean.length <= contract.policy.maxTextCharacters) { "联调文字最多 ${contract.policy.maxTextCharacters} 字" }
        BrainTaskValidator.validateText(clean)
        // Without a caller id, a random local id is generated. Either way, the id must pass the
        // length and character check below.
        val safeSession = sessionId ?: "local-${UUID.randomUUID()}"
        require(safeSession.length <= 120 && safeSession.all { it.isLetterOrDigit() || it == '_' || it == '-' }) { "会话标识不合规" }
        return BrainChatRequest(
            messages = listOf(BrainChatMessage(role = "user", content = clean)),
            session_id = safeSession,
            stream = false,
        )
    }

    fun toJson(request: BrainChatRequest): String = encoder.encodeToString(BrainChatRequest.serializer(), request)
}
