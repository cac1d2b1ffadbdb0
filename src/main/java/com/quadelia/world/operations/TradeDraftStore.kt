/*
 * Keeps trade drafts as one JSON array string in app-private shared preferences. Each save or
 * delete rereads the whole list through all(), builds the new list, writes it with persist and
 * returns it. Entries that fail to parse are skipped on read, so the next write drops them from
 * storage.
 */
package com.quadelia.world.operations

import android.content.Context

import com.quadelia.world.contracts.TradeDraft
import com.quadelia.world.contracts.TradeDraftFactory

import org.json.JSONArray

class TradeDraftStore(context: Context, private val maxRecords: Int = 50) {
    private val preferences = context.applicationContext.getSharedPreferences("quadelia-trade-local", Context.MODE_PRIVATE)

    fun all(): List<TradeDraft> {
        val array = JSONArray(preferences.getString(DRAFTS_KEY, "[]") ?: "[]")
        return buildList {
            for (index in 0 until array.length()) {
                runCatching { TradeDraftFactory.fromJson(array.getString(index)) }.onSuccess(::add)
            }
        }
    }

    fun save(draft: TradeDraft): List<TradeDraft> {
        val next = TradeDraftFactory.prepend(all(), draft, maxRecords)
        persist(next)
        return next
    }

    fun delete(draftId: String): List<TradeDraft> {
        // Removes every draft with that id; an unknown id rewrites the list unchanged.
        val next = all().filterNot { it.draftId == draftId }
        persist(next)
        return next
    }

    private fun persist(drafts: List<TradeDraft>) {
        val values = drafts.map(TradeDraftFactory::toJson)
        // apply() writes in the background, so callers should use the returned list.
        preferences.edit().putString(DRAFTS_KEY, JSONArray(values).toString()).apply()
    }

    private companion object {
        const val DRAFTS_KEY = "quadelia-trade-drafts"
    }
}
