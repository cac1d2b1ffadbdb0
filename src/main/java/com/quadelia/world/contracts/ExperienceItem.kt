/*
 * Serializable value type of eight non-null strings, with data-class equality and copying.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails whenever any key is absent.
 */
@Serializable
data class ExperienceItem(
    val id: String,
    val moduleId: String,
    val title: String,
    val path: String,
    val h5: String,
    val android: String,
    val ios: String,
    val dependency: String
)
