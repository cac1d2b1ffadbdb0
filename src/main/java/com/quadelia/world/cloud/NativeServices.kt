/*
 * Serializable bundle of five NativeExternalService entries: rtc, push, payments, logistics and
 * refunds.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeServices(
    val rtc: NativeExternalService,
    val push: NativeExternalService,
    val payments: NativeExternalService,
    val logistics: NativeExternalService,
    val refunds: NativeExternalService,
)
