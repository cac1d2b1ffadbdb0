/*
 * Serializable record of a signed-in session user's id, name and role.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeSessionUser(val id: Long, val name: String, val role: String)
