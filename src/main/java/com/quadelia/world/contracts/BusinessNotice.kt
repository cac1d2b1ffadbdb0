/*
 * Serializable notice record made of three plain strings.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * Each primary constructor property becomes a serialized field under its own name.
 */
@Serializable
data class BusinessNotice(
    val id: String,
    val title: String,
    val detail: String,
)
