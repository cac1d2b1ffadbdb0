/*
 * Holds a subtitle language as a serializable code and name pair.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleLanguage(val code: String, val name: String)
