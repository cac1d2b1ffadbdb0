/*
 * One ingredient line: a name and its amount, both kept as plain text.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.Serializable

@Serializable
data class RecipeIngredient(
    val name: String,
    val amount: String,
)
