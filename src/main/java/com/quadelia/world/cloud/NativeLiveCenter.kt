/*
 * Serializable bundle where sessions and event rows default to empty lists, while the rtc service
 * and metricsNote must always be supplied.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeLiveCenter(
    val sessions: List<NativeLiveSession> = emptyList(),
    val events: List<NativeLiveEventRow> = emptyList(),
    val rtc: NativeExternalService,
    val metricsNote: String,
)
