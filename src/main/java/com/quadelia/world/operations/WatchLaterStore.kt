package com.quadelia.world.operations

import android.content.Context

import androidx.compose.runtime.mutableStateOf

import com.quadelia.world.contracts.WatchLaterPolicy

import org.json.JSONArray

class WatchLaterStore(
    context: Context,
    private val validVideoIds: Set<String>,
) {
    private val preferences = context.getSharedPreferences("quadelia-feed-local", Context.MODE_PRIVATE)
    /**
     * Loaded once at construction. ids reads this state, and toggle and clear keep it in step with
     * preferences.
     */
    private val state = mutableStateOf(load())
    val ids: Set<String>
        get() = state.value
    val count: Int
        get() = state.value.size
    /**
     * 1-based position of each saved id in the order it was added, the oldest first.
     */
    val orderById: Map<String, Int>
        get() = state.value.withIndex().associate { (index, id) -> id to index + 1 }

    fun toggle(videoId: String): Boolean {
        // Unknown ids throw IllegalArgumentException before state or preferences change.
        require(videoId in validVideoIds) { "未知视频不能加入稍后再看" }
        val update = WatchLaterPolicy.toggle(state.value, videoId)
        state.value = update.ids
        persist(update.ids)
        return update.added
    }

    fun remove(videoId: String) {
        state.value = state.value - videoId
        persist(state.value)
    }

    fun clear() {
        state.value = emptySet()
        preferences.edit().remove(KEY).apply()
    }

    /**
     * Kept as a JSON array, because a StringSet comes back from preferences without its order.
     */
    private fun persist(ids: Set<String>) {
        preferences.edit().putString(KEY, JSONArray(ids.toList()).toString()).apply()
    }

    private fun load(): Set<String> {
        // Ids missing from validVideoIds are dropped on load but stay stored until the next toggle
        // or clear rewrites the key.
        val array = JSONArray(preferences.getString(KEY, "[]") ?: "[]")
        val stored = (0 until array.length()).map(array::getString)
            .filterTo(linkedSetOf()) { it in validVideoIds }
        // Keep only the last 100 entries, preserving the stored set order.
        return if (stored.size <= WatchLaterPolicy.MAX_RECORDS) stored else LinkedHashSet(stored.toList().takeLast(WatchLaterPolicy.MAX_RECORDS))
    }

    private companion object {
        const val KEY = "quadelia-watch-later"
    }
}
