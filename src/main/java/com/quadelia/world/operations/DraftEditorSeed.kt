package com.quadelia.world.operations

/**
 * Only kind, targetId and heading are required; other fields default to empty.
 */
private data class DraftEditorSeed(
    val kind: String,
    val targetId: String,
    val heading: String,
    val title: String = "",
    val specification: String = "",
    val quantity: String = "",
    val region: String = "",
    val note: String = "",
)
