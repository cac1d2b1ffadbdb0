/*
 * Carries a toggle's resulting ID set and whether the ID was added.
 */
package com.quadelia.world.contracts

data class WatchLaterUpdate(val ids: Set<String>, val added: Boolean)
