/*
 * Screens text against fixed patterns and audits whole drafts. Text checks throw, while draft
 * audits return messages.
 */
package com.quadelia.world.contracts

object BrainTaskValidator {
    /**
     * Text is rejected if any pattern matches anywhere in it: an http or https scheme, 11 digits
     * starting 13 to 19, 17 digits then a digit or X, or a listed keyword.
     */
    private val sensitivePatterns = listOf(
        Regex("https?://", RegexOption.IGNORE_CASE),
        Regex("1[3-9][0-9]{9}"),
        Regex("[0-9]{17}[0-9Xx]"),
        Regex("银行卡|支付密码|身份证|处方|病情", RegexOption.IGNORE_CASE),
    )

    fun validateText(value: String) {
        require(sensitivePatterns.none { it.containsMatchIn(value) }) {
            "任务包不得包含链接、联系方式、证件、病情或支付等敏感信息"
        }
    }

    /**
     * An empty list means the draft passed. The objective is checked without trimming.
     */
    fun validate(task: BrainTaskDraft): List<String> = buildList {
        if (task.schema != "quadelia-brain-task/v1") add("任务协议不匹配")
        if (task.status != "draft" || !task.reviewRequired) add("任务必须为待人工复核草稿")
        if (task.objective.length !in 8..600) add("任务目标长度不合规")
        runCatching { validateText(task.objective) }.exceptionOrNull()?.let { add(it.message ?: "存在敏感文本") }
        if (task.context.size > 12 || task.evidence.size > 12) add("上下文或证据数量超限")
    }
}
