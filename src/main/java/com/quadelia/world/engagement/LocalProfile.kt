/*
 * Cleaned display name and bio, shown and saved as JSON.
 */
package com.quadelia.world.engagement

data class LocalProfile(val displayName: String, val bio: String)
