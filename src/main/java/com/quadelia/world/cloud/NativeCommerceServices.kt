/*
 * Groups three required NativeExternalService entries: payments, logistics and refunds.
 */
package com.quadelia.world.cloud

import kotlinx.serialization.Serializable

@Serializable
data class NativeCommerceServices(
    val payments: NativeExternalService,
    val logistics: NativeExternalService,
    val refunds: NativeExternalService,
)
