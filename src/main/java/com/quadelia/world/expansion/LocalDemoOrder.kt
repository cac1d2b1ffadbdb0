/*
 * Order holding its lines; total and status are stored as given, not derived.
 */
package com.quadelia.world.expansion

data class LocalDemoOrder(
    val id: String,
    val createdAt: String,
    val lines: List<DemoOrderLine>,
    val total: Int,
    val status: String,
)
