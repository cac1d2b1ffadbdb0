/*
 * Immutable record of one work; every field, creation time included, is a plain String.
 */
package com.quadelia.world.expansion

data class SessionWork(
    val id: String,
    val kind: String,
    val caption: String,
    val tags: String,
    val mediaLabel: String,
    val musicLabel: String,
    val createdAt: String,
)
