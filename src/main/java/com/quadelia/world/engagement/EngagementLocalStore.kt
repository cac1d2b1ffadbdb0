/*
 * Keeps this device's likes, favourites, follows, hidden videos, watch and search history, profile
 * and playback settings in one SharedPreferences file, and mirrors each in a Compose state so
 * readers recompose when it changes. Every field is read once at construction, and stored video
 * and creator ids no longer known are dropped. Each write sets the state first, then queues the
 * same value with apply(). Id sets are stored as string sets, recent lists as JSON arrays, and
 * profile and playback as JSON objects.
 */
package com.quadelia.world.engagement

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.quadelia.world.contracts.DanmakuDemo
import com.quadelia.world.contracts.EngagementContent
import com.quadelia.world.contracts.EngagementTextPolicy
import org.json.JSONArray
import org.json.JSONObject

/**
 * validVideoIds bounds every video id that can be written or loaded, and content supplies the
 * limits, defaults and creator directory.
 */
class EngagementLocalStore(
    context: Context,
    private val content: EngagementContent,
    private val validVideoIds: Set<String>
) {
    /**
     * Holding the application context keeps the store from retaining whatever Context was passed
     * in.
     */
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(ENGAGEMENT_PREFS, Context.MODE_PRIVATE)

    /**
     * These initial values are read synchronously from preferences while the constructor runs.
     */
    private val likedState = mutableStateOf(loadIds(LIKED_IDS))
    private val favoriteState = mutableStateOf(loadIds(FAVORITE_IDS))
    private val followedState = mutableStateOf(loadCreatorIds())
    private val hiddenState = mutableStateOf(loadIds(HIDDEN_IDS))
    /**
     * The loaded history is cut to maxWatchHistory even if more entries were saved.
     */
    private val historyState = mutableStateOf(loadRecent(HISTORY, content.policy.maxWatchHistory))
    private val searchState = mutableStateOf(loadRecent(SEARCH_HISTORY, content.policy.maxSearchHistory))
    private val profileState = mutableStateOf(loadProfile())
    private val playbackState = mutableStateOf(loadPlayback())

    /**
     * Reading state.value here lets Compose readers of these getters recompose after any write.
     */
    val likedIds: Set<String> get() = likedState.value
    val favoriteIds: Set<String> get() = favoriteState.value
    val followedCreatorIds: Set<String> get() = followedState.value
    val notInterestedIds: Set<String> get() = hiddenState.value
    val watchHistory: List<String> get() = historyState.value
    val searchHistory: List<String> get() = searchState.value
    val profile: LocalProfile get() = profileState.value
    val playback: LocalPlaybackSettings get() = playbackState.value
    // The demo danmaku are the comments of this device's catalogue.
    val comments: List<DanmakuDemo> get() = content.danmaku

    // There are no shared counts: a video has this device's one like or none.
    fun likeCount(videoId: String): Int = if (videoId in likedState.value) 1 else 0

    /**
     * Unlike toggleLike, an already liked id leaves both the state and preferences untouched.
     */
    fun like(videoId: String) {
        requireVideo(videoId)
        if (videoId !in likedState.value) updateIds(LIKED_IDS, likedState, likedState.value + videoId)
    }

    fun toggleLike(videoId: String) {
        requireVideo(videoId)
        updateIds(LIKED_IDS, likedState, likedState.value.toggled(videoId))
    }

    fun toggleFavorite(videoId: String) {
        requireVideo(videoId)
        updateIds(FAVORITE_IDS, favoriteState, favoriteState.value.toggled(videoId))
    }

    fun toggleFollow(creatorId: String) {
        // An unknown creator throws IllegalArgumentException before any state changes.
        require(content.creatorDirectory.any { it.creatorId == creatorId }) { "未知创作者不能关注" }
        val next = followedState.value.toggled(creatorId)
        followedState.value = next
        preferences.edit().putStringSet(CREATOR_FOLLOWS, next.toMutableSet()).apply()
    }

    fun markWatched(videoId: String) {
        requireVideo(videoId)
        // The list returned by appendRecent within maxWatchHistory becomes both the new state and
        // the saved JSON array.
        val next = EngagementTextPolicy.appendRecent(historyState.value, videoId, content.policy.maxWatchHistory)
        historyState.value = next
        saveRecent(HISTORY, next)
    }

    fun markNotInterested(videoId: String) {
        requireVideo(videoId)
        updateIds(HIDDEN_IDS, hiddenState, hiddenState.value + videoId)
    }

    /**
     * This stores an empty set under the key rather than removing it, so every hidden video shows
     * again.
     */
    fun restoreRecommendations() {
        updateIds(HIDDEN_IDS, hiddenState, emptySet())
    }

    /**
     * It returns the cleaned text, capped at 40 characters, so the caller searches on exactly what
     * was recorded.
     */
    fun addSearch(text: String): String {
        val clean = EngagementTextPolicy.clean(text, MAX_SEARCH_CHARACTERS)
        val next = EngagementTextPolicy.appendRecent(searchState.value, clean, content.policy.maxSearchHistory)
        searchState.value = next
        saveRecent(SEARCH_HISTORY, next)
        return clean
    }

    fun clearWatchHistory() {
        historyState.value = emptyList()
        // With the key removed, loadRecent falls back to "[]" on the next start.
        preferences.edit().remove(HISTORY).apply()
    }

    fun clearSearchHistory() {
        searchState.value = emptyList()
        preferences.edit().remove(SEARCH_HISTORY).apply()
    }

    fun savePlayback(speed: Float, autoplay: Boolean) {
        // The Float is widened to Double before the lookup, so only a speed whose Float value
        // equals a listed option passes. For example, 1.5f passes if 1.5 is listed.
        require(speed.toDouble() in content.policy.speedOptions) { "不支持的播放倍速" }
        playbackState.value = LocalPlaybackSettings(speed, autoplay)
        preferences.edit().putString(
            PLAYBACK,
            JSONObject().put("speed", speed).put("autoplay", autoplay).toString()
        ).apply()
    }

    fun saveProfile(displayName: String, bio: String) {
        val cleanName = EngagementTextPolicy.clean(displayName, content.policy.maxProfileNameCharacters)
        val cleanBio = EngagementTextPolicy.clean(bio, content.policy.maxProfileBioCharacters)
        profileState.value = LocalProfile(cleanName, cleanBio)
        preferences.edit().putString(
            PROFILE,
            JSONObject().put("displayName", cleanName).put("bio", cleanBio).toString()
        ).apply()
    }

    /**
     * This clears every key in this preferences file. The states are set to the values the loaders
     * give for empty preferences: the default profile, the default speed and autoplay on.
     */
    fun reset() {
        preferences.edit().clear().apply()
        likedState.value = emptySet()
        favoriteState.value = emptySet()
        followedState.value = emptySet()
        hiddenState.value = emptySet()
        historyState.value = emptyList()
        searchState.value = emptyList()
        profileState.value = LocalProfile(content.defaultProfile.displayName, content.defaultProfile.bio)
        playbackState.value = LocalPlaybackSettings(content.policy.defaultSpeed.toFloat(), true)
    }

    /**
     * This throws IllegalArgumentException before any caller has touched state or preferences.
     */
    private fun requireVideo(videoId: String) {
        require(videoId in validVideoIds) { "未知视频不能写入本机互动记录" }
    }

    private fun updateIds(
        key: String,
        state: MutableState<Set<String>>,
        next: Set<String>
    ) {
        // The state changes before the queued disk write, so the UI sees the new value at once.
        state.value = next
        // A fresh mutable copy of the set is handed to the editor.
        preferences.edit().putStringSet(key, next.toMutableSet()).apply()
    }

    /**
     * For example, {a, b}.toggled(b) gives {a}, and toggled(c) gives {a, b, c}.
     */
    private fun Set<String>.toggled(id: String): Set<String> =
        if (id in this) this - id else this + id

    /**
     * Unknown ids are only filtered in memory and stay in preferences until this key is next
     * written.
     */
    private fun loadIds(key: String): Set<String> =
        preferences.getStringSet(key, emptySet()).orEmpty().filter { it in validVideoIds }.toSet()

    private fun loadCreatorIds(): Set<String> {
        val valid = content.creatorDirectory.map { it.creatorId }.toSet()
        return preferences.getStringSet(CREATOR_FOLLOWS, emptySet()).orEmpty()
            .filter { it in valid }.toSet()
    }

    /**
     * Unparsable JSON makes any exception fall back to an empty list. Filtering happens before
     * take, so [x, a, b] with x unknown and a maximum of 2 gives [a, b].
     */
    private fun loadRecent(key: String, maximum: Int): List<String> = runCatching {
        val array = JSONArray(preferences.getString(key, "[]").orEmpty())
        (0 until array.length()).mapNotNull { index ->
            val value = array.getString(index)
            // Search terms are free text; other recent lists only keep known videos.
            if (key == SEARCH_HISTORY || value in validVideoIds) value else null
        }.take(maximum)
    }.getOrDefault(emptyList())

    private fun saveRecent(key: String, values: List<String>) {
        preferences.edit().putString(key, JSONArray(values).toString()).apply()
    }

    /**
     * Each missing field falls back to its own default, and an unparsable value gives the whole
     * default profile.
     */
    private fun loadProfile(): LocalProfile = runCatching {
        val saved = JSONObject(preferences.getString(PROFILE, "{}").orEmpty())
        LocalProfile(
            saved.optString("displayName", content.defaultProfile.displayName),
            saved.optString("bio", content.defaultProfile.bio)
        )
    }.getOrDefault(LocalProfile(content.defaultProfile.displayName, content.defaultProfile.bio))

    /**
     * Because the require sits inside runCatching, a saved speed outside speedOptions resets both
     * speed and autoplay to their defaults.
     */
    private fun loadPlayback(): LocalPlaybackSettings = runCatching {
        val saved = JSONObject(preferences.getString(PLAYBACK, "{}").orEmpty())
        val speed = saved.optDouble("speed", content.policy.defaultSpeed)
        require(speed in content.policy.speedOptions)
        LocalPlaybackSettings(speed.toFloat(), saved.optBoolean("autoplay", true))
    }.getOrDefault(LocalPlaybackSettings(content.policy.defaultSpeed.toFloat(), true))

    companion object {
        // This is public so clearAllNativeData and callers outside the class can name the file.
        const val ENGAGEMENT_PREFS = "quadelia-engagement-local"
        private const val LIKED_IDS = "quadelia-video-likes"
        private const val FAVORITE_IDS = "quadelia-video-favorites"
        private const val CREATOR_FOLLOWS = "quadelia-creator-follows"
        private const val HIDDEN_IDS = "quadelia-not-interested"
        private const val HISTORY = "quadelia-watch-history"
        private const val SEARCH_HISTORY = "quadelia-search-history"
        private const val PROFILE = "quadelia-profile"
        private const val PLAYBACK = "quadelia-playback-settings"
        const val MAX_SEARCH_CHARACTERS = 40

        // This empties seven preference files with queued writes. A live EngagementLocalStore
        // keeps its current states, because this touches only preferences.
        fun clearAllNativeData(context: Context) {
            val app = context.applicationContext
            listOf(
                "quadelia-brain-local",
                "quadelia-feed-local",
                "quadelia-operations-local",
                "quadelia-trade-local",
                "quadelia-social-local",
                "quadelia-expansion-local",
                ENGAGEMENT_PREFS
            ).forEach { name ->
                app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply()
            }
        }
    }
}
