/*
 * Serializable record of three optional values: two strings and a flag.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input that omits any of these keys still decodes.
 */
@Serializable
data class NativeOperation(val publicId: String? = null, val reused: Boolean? = null, val state: String? = null)
