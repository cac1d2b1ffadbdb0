/*
 * Playback speed multiplier and autoplay flag, kept in state and saved.
 */
package com.quadelia.world.engagement

data class LocalPlaybackSettings(val speed: Float, val autoplay: Boolean)
