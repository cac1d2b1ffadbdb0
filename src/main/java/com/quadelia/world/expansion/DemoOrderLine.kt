/*
 * One order line: a product, its quantity and a per-unit integer price.
 */
package com.quadelia.world.expansion

data class DemoOrderLine(
    val productId: String,
    val title: String,
    val quantity: Int,
    val unitPrice: Int,
)
