/*
 * Holds one serializable content snapshot and offers lookups by id over its lists, plus a mapping
 * from episodes to video content. kotlinx serialization treats each property without a default as
 * required, so decoding fails if any field is missing.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class NativeExpansionContent(
    val schema: String,
    val version: Int,
    val snapshotDate: String,
    val dataMode: String,
    val notice: String,
    val policies: ExpansionPolicies,
    val migrations: List<MigrationItem>,
    val nativeRouteOwners: List<NativeRouteOwner>,
    val feedStreams: List<FeedStreamDemo>,
    val subtitleLanguages: List<SubtitleLanguage>,
    val subtitles: List<SubtitleScene>,
    val demoBatches: List<DemoBatch>,
    val collections: List<CollectionProfile>,
    val collectionChapters: Map<String, List<CollectionChapter>>,
    val episodes: List<CollectionEpisode>,
    val foods: List<FoodArchiveItem>,
    val recipes: List<RecipeArchiveItem>,
    val musicTracks: List<NativeMusicTrack>,
    val musicSourceChannels: List<MusicSourceChannel>,
    val locales: List<LocaleDefinition>,
    val countries: List<CountryProfile>,
    val demoBulletins: List<DemoBulletin>,
    val creatorDemo: CreatorDemo,
) {
    /**
     * Returns the first episode with a matching id, so duplicates resolve to the earliest; throws
     * NoSuchElementException when none matches, as batch and music also do.
     */
    fun episode(id: String): CollectionEpisode = episodes.first { it.id == id }
    /**
     * Unlike the other lookups, returns null when no scene carries this video id.
     */
    fun subtitle(videoId: String): SubtitleScene? = subtitles.firstOrNull { it.videoId == videoId }
    fun batch(videoId: String): DemoBatch = demoBatches.first { it.videoId == videoId }
    fun music(id: String): NativeMusicTrack = musicTracks.first { it.id == id }
}

/**
 * Builds a VideoContent by passing the episode's same-named fields by name.
 */
fun CollectionEpisode.asVideoContent() = VideoContent(
    id = id,
    title = title,
    caption = caption,
    videoResource = videoResource,
    posterResource = posterResource,
    category = category,
    reviewState = reviewState,
)
