/*
 * Serializable pair of a display name and a bio, both required non-null strings.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class LocalProfileDefaults(val displayName: String, val bio: String)
