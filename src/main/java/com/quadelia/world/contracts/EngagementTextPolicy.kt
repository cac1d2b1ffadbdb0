package com.quadelia.world.contracts

object EngagementTextPolicy {
    /**
     * Delegates to SocialTextPolicy.clean, so engagement and social text are cleaned identically.
     */
    fun clean(text: String, maxCharacters: Int): String = SocialTextPolicy.clean(text, maxCharacters)

    // Puts value first, drops its earlier occurrences and keeps at most maxRecords entries.
    fun appendRecent(values: List<String>, value: String, maxRecords: Int): List<String> =
        (listOf(value) + values.filterNot { it == value }).take(maxRecords)
}
