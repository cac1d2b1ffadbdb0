/*
 * Serializable notification and display settings; a field missing from decoded input takes its
 * default, so notifications start on and every mode starts off.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativePreferences(
    val notifyMessages: Boolean = true,
    val notifyInteractions: Boolean = true,
    val notifyLive: Boolean = true,
    val notifyCommerce: Boolean = true,
    val elderMode: Boolean = false,
    val minorMode: Boolean = false,
    val textScale: Int = 100,
    val highContrast: Boolean = false,
    val reducedMotion: Boolean = false,
)
