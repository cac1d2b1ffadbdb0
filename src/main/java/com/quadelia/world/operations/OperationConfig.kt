package com.quadelia.world.operations

/**
 * Tabs is an ordered list of string pairs.
 */
private data class OperationConfig(
    val title: String,
    val subtitle: String,
    val defaultTab: String,
    val tabs: List<Pair<String, String>>,
)
