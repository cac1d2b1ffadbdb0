/*
 * Holds one account's profile for kotlinx serialization; accountId, name and handle are required,
 * while every other field has a default.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

/**
 * When decoding, a field missing from the input takes its declared default, so a missing gender
 * becomes undisclosed.
 */
@Serializable
data class NativeAccountProfile(
    val accountId: Long,
    val name: String,
    val handle: String,
    val bio: String = "",
    val gender: String = "undisclosed",
    val birthDate: String? = null,
    val region: String = "",
    val avatar: String? = null,
    val cover: String? = null,
    val fallbackAvatar: String? = null,
    val completeness: Int = 0,
)
