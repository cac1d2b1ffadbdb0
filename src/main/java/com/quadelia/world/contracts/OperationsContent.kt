/*
 * Groups operations metadata, a draft policy and supply, demand, plot and facility lists into one
 * serializable record.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless all nine fields are present.
 */
@Serializable
data class OperationsContent(
    val schema: String,
    val snapshot: String,
    val dataMode: String,
    val notice: String,
    val draftPolicy: OperationDraftPolicy,
    val supplies: List<SupplyItem>,
    val demands: List<DemandItem>,
    val plots: List<IndustryBase>,
    val facilities: List<FacilityProfile>
)
