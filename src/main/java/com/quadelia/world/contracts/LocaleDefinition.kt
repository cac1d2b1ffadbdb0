/*
 * Serializable locale record in which direction and kind default to null, so decoded input may
 * omit them.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class LocaleDefinition(
    val tag: String,
    val base: String,
    val name: String,
    val nativeName: String,
    val region: String,
    val direction: String? = null,
    val kind: String? = null
)
