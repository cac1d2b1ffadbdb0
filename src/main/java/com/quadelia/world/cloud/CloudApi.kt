package com.quadelia.world.cloud

/**
 * Drops null-valued pairs.
 */
internal fun mapOfNotNull(vararg pairs: Pair<String, Any?>): Map<String, Any> =
  pairs.filterNot { it.second == null }.associate { it.first to it.second!! }

/**
 * Keys in other override this map's.
 */
internal operator fun Map<String, Any>.plus(other: Map<String, Any>): Map<String, Any> =
  LinkedHashMap(this).apply { putAll(other) }
