/*
 * Builds a review-only task draft for the module a seed names, checks its objective, and
 * serializes drafts to pretty-printed JSON. The objective goes through
 * BrainTaskValidator.validateText before the length check. A draft from create therefore carries
 * the schema, draft status and review flag that BrainTaskValidator.validate expects.
 */
package com.quadelia.world.contracts

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

object BrainTaskFactory {
    private val encoder = Json { prettyPrint = true }

    /**
     * Throws IllegalArgumentException if no registered module has the seed's id, if the module is
     * not brainEnabled, or if the objective is sensitive or out of range.
     */
    fun create(seed: BrainTaskSeed, registry: ModuleRegistry, objectiveOverride: String? = null): BrainTaskDraft {
        val module = registry.modules.firstOrNull { it.id == seed.module }
            ?: throw IllegalArgumentException("未知任务来源分区")
        require(module.brainEnabled) { "该分区不开放大脑任务入口" }
        // A blank override falls through to the seed's objective, then to a default built from the
        // module name. A blank seed objective is still chosen, and it then fails the length check.
        val objective = objectiveOverride?.trim()?.takeIf(String::isNotEmpty)
            ?: seed.objective
            ?: "把${module.name}当前已交接的文字与证据元数据整理成人工复核清单，保留未核验边界。"
        BrainTaskValidator.validateText(objective.trim())
        val normalizedObjective = objective.trim().also {
            // Length is counted in UTF-16 chars after trimming, so a 7-char objective is rejected
            // and an 8-char one is kept.
            require(it.length in 8..600) { "任务目标长度应为 8 至 600 字" }
        }
        return BrainTaskDraft(
            schema = "quadelia-brain-task/v1",
            taskId = UUID.randomUUID().toString(),
            createdAt = Instant.now().toString(),
            source = BrainSource(
                module = module.id,
                contentId = seed.contentId,
                contentTitle = seed.contentTitle ?: module.name,
                route = "#${module.route}",
            ),
            taskType = if (module.id == "feed" || module.id == "discover") "evidence-audit" else "source-checklist",
            objective = normalizedObjective,
            context = listOf(
                BrainContextItem(
                    "native-scope",
                    "交接范围",
                    "${module.name}当前页面的非敏感文字上下文；不自动交接视频、图片或外部数据库。",
                    module.name,
                ),
            ),
            evidence = listOf(
                BrainEvidence(
                    id = "native-local-record",
                    label = "本机内容与技术状态",
                    kind = "local-record",
                    reference = "本草世界原生端本机记录",
                    status = "local-only",
                ),
            ),
            constraints = listOf(
                "仅作文化、实物和工艺展示，不凭画面乱标品种，不承诺药效，不提供个体化诊疗建议。",
                "不把技术校验、本机记录或未来模型输出写成鉴别、检测、认证、审核、交易或公开上架。",
                "不得补写联系方式、个人证件、医疗健康信息、支付、订单、物流或其他敏感信息。",
            ),
            humanReview = listOf("由内容负责人核对来源、时间、证据等级与可见画面，再决定后续用途。"),
            output = BrainOutput("checklist", "zh-CN"),
            reviewRequired = true,
            status = "draft",
        )
    }

    fun toJson(task: BrainTaskDraft): String = encoder.encodeToString(task)
}
