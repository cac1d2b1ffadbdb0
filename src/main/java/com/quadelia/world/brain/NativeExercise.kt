/*
 * Plain value for one exercise: id, name, support text, instruction.
 */
package com.quadelia.world.brain

internal data class NativeExercise(
  val id: String,
  val name: String,
  val support: String,
  val instruction: String,
)
