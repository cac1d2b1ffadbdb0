/*
 * Checks user text and trims chat history. clean throws IllegalArgumentException on blank,
 * overlong or sensitive text, and append keeps only the newest messages.
 */
package com.quadelia.world.contracts

object SocialTextPolicy {
    // Links, e-mail addresses, mobile numbers, ID card numbers and sensitive keywords
    private val sensitivePatterns = listOf(
        Regex("https?://|www\\.", RegexOption.IGNORE_CASE),
        Regex("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", RegexOption.IGNORE_CASE),
        Regex("(?<!\\d)1[3-9]\\d{9}(?!\\d)"),
        Regex("(?<!\\d)\\d{17}[\\dXx](?!\\d)"),
        Regex("手机号|联系方式|联系电话|银行卡|身份证号|处方|病情|诊断|密码|验证码"),
    )

    fun clean(text: String, maxCharacters: Int): String {
        val result = text.trim()
        require(result.isNotEmpty()) { "请输入文字内容" }
        // Length is checked after trimming, so outer whitespace never counts against the cap.
        require(result.length <= maxCharacters) { "文字最多 $maxCharacters 字" }
        require(sensitivePatterns.none { it.containsMatchIn(result) }) {
            "请勿填写联系方式、链接、证件、病情或支付敏感内容"
        }
        return result
    }

    fun append(messages: List<ChatMessage>, message: ChatMessage, maxMessages: Int): List<ChatMessage> {
        // The new message goes last before the oldest are dropped, so 3 stored with a max of 3
        // keeps the last 3 of 4.
        return (messages + message).takeLast(maxMessages)
    }
}
