/*
 * Keeps operation drafts and a set of checked ids in app-private SharedPreferences. Drafts are
 * stored as one JSON array of serialized strings, and each save or delete reads the whole list
 * through all(), rewrites it, and returns the new list. Writes use apply, so the next read already
 * sees them.
 */
package com.quadelia.world.operations

import android.content.Context
import android.content.SharedPreferences
import com.quadelia.world.contracts.OperationDraft
import com.quadelia.world.contracts.OperationDraftFactory
import org.json.JSONArray

class OperationDraftStore(
    context: Context,
    private val maxRecords: Int = 30,
) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("quadelia-operations-local", Context.MODE_PRIVATE)

    fun all(): List<OperationDraft> {
        val array = JSONArray(preferences.getString(DRAFTS_KEY, "[]") ?: "[]")
        return buildList {
            for (index in 0 until array.length()) {
                // Entries that fail to parse are skipped.
                runCatching { OperationDraftFactory.fromJson(array.getString(index)) }.getOrNull()?.let(::add)
            }
        }
    }

    fun save(draft: OperationDraft): List<OperationDraft> {
        // The new draft goes first and replaces any draft with the same id; the list is then cut
        // to maxRecords, so a 31st draft drops the last one.
        val merged = (listOf(draft) + all().filterNot { it.draftId == draft.draftId }).take(maxRecords)
        preferences.edit()
            .putString(DRAFTS_KEY, JSONArray(merged.map(OperationDraftFactory::toJson)).toString())
            .apply()
        return merged
    }

    fun delete(draftId: String): List<OperationDraft> {
        val next = all().filterNot { it.draftId == draftId }
        preferences.edit()
            .putString(DRAFTS_KEY, JSONArray(next.map(OperationDraftFactory::toJson)).toString())
            .apply()
        return next
    }

    /**
     * This is copied because the set that getStringSet returns must not be modified.
     */
    fun checks(): Set<String> = preferences.getStringSet(CHECKS_KEY, emptySet()).orEmpty().toSet()

    fun toggleCheck(id: String): Set<String> {
        val updated = checks().toMutableSet()
        // add returns false when the id is already present, so it is removed instead.
        if (!updated.add(id)) updated.remove(id)
        preferences.edit().putStringSet(CHECKS_KEY, updated).apply()
        return updated
    }

    private companion object {
        const val CHECKS_KEY = "quadelia-operation-checks"
        const val DRAFTS_KEY = "quadelia-operation-drafts"
    }
}
