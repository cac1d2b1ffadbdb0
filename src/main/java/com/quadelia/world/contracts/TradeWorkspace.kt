/*
 * Describes a trade workspace as an immutable serializable record.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * Without defaults, every field must appear in decoded input.
 */
@Serializable
data class TradeWorkspace(
    val schema: String,
    val snapshot: String,
    val dataMode: String,
    val notice: String,
    val draftPolicy: TradeDraftPolicy,
    val videoLinks: List<VideoTradeLink>,
    val moduleLinks: List<ModuleTradeLink>,
)
