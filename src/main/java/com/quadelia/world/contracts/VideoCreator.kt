package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * The creator as a video record names it; handle is the key in the JSON.
 */
@Serializable
data class VideoCreator(val handle: String)
