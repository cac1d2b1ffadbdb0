/*
 * Moves citation lines at the end of a reply's answer into its sources list and returns an updated
 * copy; replies without them come back as the same object.
 */
package com.quadelia.world.contracts

object BrainChatResponseNormalizer {
    /**
     * Matches a whole "来源" line with either a full-width or ASCII colon and captures the citation
     * text.
     */
    private val sourceLine = Regex("^\\s*来源[：:]\\s*(.+?)\\s*$")

    fun normalize(response: BrainChatResponse): BrainChatResponse {
        val lines = response.answer.lines()
        var end = lines.size
        // Trailing blank lines are skipped first, so citations above them are still found.
        while (end > 0 && lines[end - 1].isBlank()) {
            end--
        }

        // Collect trailing "来源:" lines from the answer, keeping their original order.
        val sources = mutableListOf<String>()
        // Scanning stops at the first non-matching or empty citation, so only an unbroken block at
        // the end is moved.
        while (end > 0) {
            val matched = sourceLine.matchEntire(lines[end - 1]) ?: break
            val source = matched.groupValues[1].trim()
            if (source.isEmpty()) {
                break
            }
            sources.add(0, source)
            end--
        }

        if (sources.isEmpty()) {
            return response
        }

        // Existing sources come first, and the insertion-ordered set drops repeats.
        val merged = linkedSetOf<String>()
        (response.sources + sources).forEach { source ->
            val cleaned = source.trim()
            if (cleaned.isNotEmpty()) {
                merged.add(cleaned)
            }
        }

        return response.copy(
            answer = lines.take(end).joinToString("\n").trimEnd(),
            sources = merged.toList(),
        )
    }
}
