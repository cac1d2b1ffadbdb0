package com.quadelia.world.contracts

/**
 * Copies each listed field unchanged by name; nothing is converted or defaulted.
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
