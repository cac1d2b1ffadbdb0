/*
 * Builds, checks and serializes local operation drafts under a policy. create trims the text
 * inputs, stamps a fixed schema plus the policy's status and persistence, then runs validate and
 * throws if anything fails. validate collects every violated rule instead of stopping at the first
 * one. toJson and fromJson share one compact Json instance.
 */
package com.quadelia.world.contracts

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object OperationDraftFactory {
    private val encoder = Json { prettyPrint = false }
    private val email = Regex("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", RegexOption.IGNORE_CASE)
    /**
     * Matched anywhere in the text, so a term embedded inside a longer phrase also fails.
     */
    private val sensitiveWords = Regex("微信|手机号|联系电话|详细地址|银行卡|支付密码|身份证|处方|病情")

    fun create(
        policy: OperationDraftPolicy,
        kind: String,
        targetId: String,
        title: String,
        specification: String = "",
        quantity: String = "",
        region: String = "",
        note: String = "",
        draftId: String = UUID.randomUUID().toString(),
        createdAt: String = Instant.now().toString(),
    ): OperationDraft {
        // Trimming comes before validation, so limits count trimmed text: a title of "  abc  " is
        // stored and measured as "abc", length 3.
        val cleaned = OperationDraft(
            schema = "quadelia-operation-draft/v1",
            draftId = draftId,
            kind = kind,
            targetId = targetId.trim(),
            title = title.trim(),
            specification = specification.trim(),
            quantity = quantity.trim(),
            region = region.trim(),
            note = note.trim(),
            createdAt = createdAt,
            status = policy.status,
            persistence = policy.persistence,
        )
        val errors = validate(cleaned, policy)
        // Only the first message reaches the IllegalArgumentException; call validate to see all of
        // them.
        require(errors.isEmpty()) { errors.first() }
        return cleaned
    }

    fun validate(draft: OperationDraft, policy: OperationDraftPolicy): List<String> {
        val errors = mutableListOf<String>()
        if (draft.schema != "quadelia-operation-draft/v1") errors.add("草稿协议不匹配")
        if (draft.kind !in policy.allowedKinds) errors.add("未知业务草稿类型")
        // create copies these two values from the policy, so a policy holding anything else makes
        // every create call fail here.
        if (draft.status != "local-draft" || draft.persistence != "device-only") errors.add("草稿只能保存在本机")
        if (draft.targetId.isBlank() || draft.targetId.length > 80) errors.add("关联对象编号不合规")
        if (draft.title.isBlank() || draft.title.length > 60) errors.add("名称长度应为 1 至 60 字")
        if (draft.specification.length > 160) errors.add("规格说明不能超过 160 字")
        if (draft.quantity.length > 30 || draft.region.length > 40) errors.add("数量或地区字段过长")
        if (draft.note.length > 240) errors.add("补充说明不能超过 240 字")
        // A blank specification or quantity is allowed for other kinds, since only length is
        // checked above.
        if (draft.kind in listOf("supply", "demand") && (draft.specification.isBlank() || draft.quantity.isBlank())) errors.add("供应与求购草稿必须填写规格和数量")
        if (draft.kind in listOf("inquiry", "plot-note", "service-intent") && draft.note.isBlank()) errors.add("请填写需要人工复核的事项")
        // targetId is left out of the content scans.
        val visible = listOf(draft.title, draft.specification, draft.quantity, draft.region, draft.note).joinToString(" ")
        // runCatching turns any exception from validateText into this one message.
        if (runCatching { BrainTaskValidator.validateText(visible) }.isFailure) errors.add("草稿不得包含链接、手机号、证件、病情或支付信息")
        if (email.containsMatchIn(visible) || sensitiveWords.containsMatchIn(visible)) errors.add("草稿不得包含邮箱、联系方式、详细地址或其他敏感信息")
        return errors
    }

    fun toJson(draft: OperationDraft): String = encoder.encodeToString(draft)

    fun fromJson(value: String): OperationDraft = encoder.decodeFromString(value)
}
