/*
 * Toggles one ID in a watch-later set, working on an insertion-ordered copy so the caller's set
 * stays unchanged, and reports whether it was added.
 */
package com.quadelia.world.contracts

/** Bounded watch-later toggle; adding at the limit evicts the oldest entries first. */
object WatchLaterPolicy {
    const val MAX_RECORDS: Int = 100

    fun toggle(current: Set<String>, videoId: String, maxRecords: Int = MAX_RECORDS): WatchLaterUpdate {
        require(videoId.isNotBlank() && maxRecords > 0)
        val next = LinkedHashSet(current)
        val added = videoId !in next
        if (added) {
            // With limit 3, adding d to {a,b,c} drops a, giving {b,c,d}.
            while (next.size >= maxRecords) next.remove(next.first())
            next += videoId
        } else {
            next -= videoId
        }
        return WatchLaterUpdate(ids = next, added = added)
    }
}
