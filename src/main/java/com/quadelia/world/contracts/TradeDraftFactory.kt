/*
 * Builds, checks, orders and serializes trade drafts that stay on the device. input() turns form
 * values into a TradeOrderInput whose amount comes from amount(). create() copies that input into
 * a TradeDraft with the policy's status and persistence, then runs validate() and refuses to
 * return an invalid draft. validate() checks the draft's own fields and hands the rest to
 * validateInput(), which compares it with the supply catalogue. prepend() keeps a capped list with
 * the newest draft first, and toJson()/fromJson() share one Json encoder.
 */
package com.quadelia.world.contracts

import java.time.Instant
import java.util.UUID
import kotlin.math.abs
import kotlinx.serialization.json.Json

object TradeDraftFactory {
    private val email = Regex("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", RegexOption.IGNORE_CASE)
    private val address = Regex("详细地址|收货地址|门牌号")
    /**
     * The email and sensitive-word patterns are matched against the combined text, while the
     * address pattern is matched against the region only.
     */
    private val sensitiveWords = Regex("微信|手机号|联系电话|银行卡|支付密码|身份证|处方|病情")

    // Uses the first positive number found in the MOQ text, otherwise 1.
    fun minimumQuantity(supply: SupplyItem): Double {
        // Example: MOQ text "min 2.5 kg" gives 2.5, and text with no digits gives 0.0, which falls
        // back to 1.0.
        val value = Regex("[0-9]+(?:\\.[0-9]+)?").find(supply.moq)?.value?.toDoubleOrNull() ?: 0.0
        return value.takeIf { it > 0 } ?: 1.0
    }

    /**
     * Non-finite inputs give 0.0 and negatives are clamped to 0, so quantity -2 gives 0.0. The
     * product is rounded to cents: 2.5 × 4.0 gives 1000.0 hundredths, which is 10.0.
     */
    fun amount(quantity: Double, unitPrice: Double): Double {
        if (quantity.isNaN() || quantity.isInfinite() || unitPrice.isNaN() || unitPrice.isInfinite()) return 0.0
        return Math.round(quantity.coerceAtLeast(0.0) * unitPrice.coerceAtLeast(0.0) * 100.0) / 100.0
    }

    /**
     * Specification, region and note are trimmed here but herb is not. The amount is derived with
     * amount(), so it passes validateInput's amount check.
     */
    fun input(
        supply: SupplyItem,
        specification: String,
        quantity: Double,
        unitPrice: Double,
        region: String,
        sourceModule: String,
        videoId: String? = null,
        note: String,
    ) = TradeOrderInput(
        supplyId = supply.id,
        herb = supply.herb,
        specification = specification.trim(),
        seller = supply.seller,
        region = region.trim(),
        quantity = quantity,
        unit = supply.unit,
        unitPrice = unitPrice,
        sourceModule = sourceModule,
        videoId = videoId,
        note = note.trim(),
        amount = amount(quantity, unitPrice),
    )

    /**
     * draftId and createdAt default to a fresh UUID and the current instant. Passing them in
     * rebuilds a draft with fixed values.
     */
    fun create(
        kind: String,
        input: TradeOrderInput,
        policy: TradeDraftPolicy,
        supplies: List<SupplyItem>,
        draftId: String = UUID.randomUUID().toString(),
        createdAt: String = Instant.now().toString(),
        orderId: String? = null,
    ): TradeDraft {
        val draft = TradeDraft(
            schema = "quadelia-trade-draft/v1",
            draftId = draftId,
            kind = kind,
            supplyId = input.supplyId,
            herb = input.herb,
            specification = input.specification,
            seller = input.seller,
            region = input.region,
            quantity = input.quantity,
            unit = input.unit,
            unitPrice = input.unitPrice,
            sourceModule = input.sourceModule,
            videoId = input.videoId,
            note = input.note,
            amount = input.amount,
            createdAt = createdAt,
            status = policy.status,
            persistence = policy.persistence,
            orderId = orderId,
        )
        // Only the first error message becomes the exception text.
        validate(draft, policy, supplies).firstOrNull()?.let { throw IllegalArgumentException(it) }
        return draft
    }

    fun validate(
        draft: TradeDraft,
        policy: TradeDraftPolicy,
        supplies: List<SupplyItem>,
    ): List<String> {
        val errors = mutableListOf<String>()
        if (draft.schema != "quadelia-trade-draft/v1") errors += "交易草稿协议不匹配"
        if (draft.kind !in policy.allowedKinds) errors += "未知交易草稿类型"
        // These are fixed values, so a policy with any other status or persistence makes create()
        // always throw.
        if (draft.status != "local-draft" || draft.persistence != "device-only") {
            errors += "交易草稿只能保存在本机"
        }
        errors += validateInput(draft.toInput(), draft.kind, supplies)
        return errors
    }

    fun validateInput(
        input: TradeOrderInput,
        kind: String,
        supplies: List<SupplyItem>,
    ): List<String> {
        val errors = mutableListOf<String>()
        // An unknown supplyId adds this one error only, because every other check needs the
        // matched supply.
        val supply = supplies.find { it.id == input.supplyId }
        if (supply == null) {
            errors += "请选择有效的演示供应目录"
        } else {
            // Herb is compared after trimming, but seller and unit must match exactly.
            if (
                input.herb.trim() != supply.herb ||
                input.seller != supply.seller ||
                input.unit != supply.unit
            ) errors += "药材与供应目录不一致"
            if (input.specification.trim().length !in 2..80) errors += "规格需填写 2 至 80 个字符"
            if (input.region.trim().length !in 2..40) errors += "地区需填写 2 至 40 个字符，不要填写详细地址"
            if (input.quantity.isNaN() || input.quantity.isInfinite() || input.quantity < minimumQuantity(supply) || input.quantity > 100_000.0) {
                errors += "数量低于起订量或超过上限"
            }
            if (input.unitPrice.isNaN() || input.unitPrice.isInfinite() || input.unitPrice <= 0 || input.unitPrice > 1_000_000.0) {
                errors += "演示单价需大于 0 且不超过 1,000,000"
            }
            // The 0.001 tolerance compares the stored amount with the recomputed rounded amount.
            // For example, quantity 2 at price 4 gives 8.0, so a stored 8.0 passes and 8.01 fails.
            if (abs(amount(input.quantity, input.unitPrice) - input.amount) > 0.001 || input.amount > 1_000_000_000.0) {
                errors += "金额与数量、单价不一致"
            }
            // A note of at least 2 trimmed characters is required for every kind except
            // demo-order. The 160-character limit applies to all kinds.
            if (kind != "demo-order" && input.note.trim().length < 2) errors += "请填写需要人工核对的说明"
            if (input.note.trim().length > 160) errors += "核对说明不能超过 160 个字符"
            val combined = listOf(input.herb, input.specification, input.region, input.note).joinToString(" ")
            // Any exception from validateText becomes this message rather than propagating.
            runCatching { BrainTaskValidator.validateText(combined) }.onFailure {
                errors += "请勿填写链接、电话、证件、病情或支付信息"
            }
            if (email.containsMatchIn(combined) || sensitiveWords.containsMatchIn(combined) || address.containsMatchIn(input.region)) {
                errors += "请勿填写邮箱、联系方式、详细地址或其他敏感内容"
            }
        }
        return errors
    }

    /**
     * The new draft goes first, any older copy with the same draftId is dropped, and then the list
     * is cut to maxRecords. Example: [A, B, C] plus B' with max 2 gives [B', A].
     */
    fun prepend(
        drafts: List<TradeDraft>,
        draft: TradeDraft,
        maxRecords: Int,
    ) = (listOf(draft) + drafts.filterNot { it.draftId == draft.draftId }).take(maxRecords)

    fun toJson(draft: TradeDraft): String {
        return encoder.encodeToString(TradeDraft.serializer(), draft)
    }

    fun fromJson(value: String): TradeDraft {
        return encoder.decodeFromString(TradeDraft.serializer(), value)
    }

    /**
     * Default Json settings, so fromJson throws on malformed text or on keys that TradeDraft does
     * not declare.
     */
    private val encoder = Json {
        prettyPrint = false
    }

    /**
     * Fields are copied without trimming so that validate() can reuse validateInput() on the
     * stored values.
     */
    private fun TradeDraft.toInput() = TradeOrderInput(
        supplyId = supplyId,
        herb = herb,
        specification = specification,
        seller = seller,
        region = region,
        quantity = quantity,
        unit = unit,
        unitPrice = unitPrice,
        sourceModule = sourceModule,
        videoId = videoId,
        note = note,
        amount = amount,
    )
}
