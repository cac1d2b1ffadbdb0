/*
 * Two privacy toggles, for watch and search history, both enabled by default.
 */
package com.quadelia.world.expansion

data class NativePrivacySettings(
    val watchHistory: Boolean = true,
    val searchHistory: Boolean = true,
)
