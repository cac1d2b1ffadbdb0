/*
 * Persists up to 20 JSON record strings as one JSON array under a single key in app-private
 * SharedPreferences; save prepends to what all reads, and clear removes the key so all returns an
 * empty list.
 */
package com.quadelia.world.brain

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

class BrainTaskStore(context: Context) {
  private val preferences: SharedPreferences =
    context.applicationContext.getSharedPreferences("quadelia-brain-local", Context.MODE_PRIVATE)

  fun all(): List<String> {
    val raw = preferences.getString(KEY, "[]") ?: "[]"
    return JSONArray(raw).let { array -> List(array.length()) { index -> array.getString(index) } }
  }

  // Newest record first, duplicates dropped, capped at MAX_RECORDS; returns the stored list.
  fun save(json: String): List<String> {
    // distinct keeps the first copy, so saving an existing record again moves it to the front, and
    // a 21st record pushes out the oldest.
    val next = (listOf(json) + all()).distinct().take(MAX_RECORDS)
    preferences.edit().putString(KEY, JSONArray(next).toString()).apply()
    return next
  }

  fun clear() {
    preferences.edit().remove(KEY).apply()
  }

  private companion object {
    const val KEY = "quadelia-brain-task-records"
    const val MAX_RECORDS = 20
  }
}
