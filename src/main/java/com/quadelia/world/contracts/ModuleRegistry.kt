/*
 * Describes a serializable registry made of a schema string, app details and an ordered list of
 * modules.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ModuleRegistry(val schema: String, val app: AppInfo, val modules: List<QuadeliaModule>)
