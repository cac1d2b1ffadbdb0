/*
 * Serializable record of one archived recipe, nesting RecipeIngredient entries and ordered step
 * text.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

/**
 * No field is nullable or defaulted, so decoding needs every key present.
 */
@Serializable
data class RecipeArchiveItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val duration: String,
    val servings: String,
    val method: String,
    val ingredients: List<RecipeIngredient>,
    val steps: List<String>,
    val note: String,
    val allergenNote: String,
    val tags: List<String>,
    val videoId: String,
)
