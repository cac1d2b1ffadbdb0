/*
 * Groups the callbacks for the feed's extra actions; those returning String hand a result text
 * back to the caller.
 */
package com.quadelia.world.feed

import com.quadelia.world.contracts.VideoContent

data class FeedExpansionActions(
    val onSubtitleLanguageChange: (String) -> Unit,
    val onOpenMusic: () -> Unit,
    val onPictureInPicture: () -> String,
    val onPictureInPictureAutoEnter: (Boolean) -> Unit,
    val onSavePoster: (VideoContent) -> String,
    val onSaveFrame: (VideoContent, Long) -> String,
    val onImmersive: (Boolean) -> Unit,
)
