/*
 * Carries one migration entry as seven string fields.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding requires every one.
 */
@Serializable
data class MigrationItem(val id: String, val moduleId: String, val route: String, val status: String, val control: String, val persistence: String, val dataSource: String)
