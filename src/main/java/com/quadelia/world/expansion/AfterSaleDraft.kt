/*
 * Holds one after-sale note for an order, starting as a local draft.
 */
package com.quadelia.world.expansion

data class AfterSaleDraft(
    val id: String,
    val orderId: String,
    val text: String,
    val createdAt: String,
    val status: String = "local-draft",
)
