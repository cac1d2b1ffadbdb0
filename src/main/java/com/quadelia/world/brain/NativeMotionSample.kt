/*
 * Immutable three-axis motion reading holding x, y and z floats.
 */
package com.quadelia.world.brain

internal data class NativeMotionSample(
  val x: Float,
  val y: Float,
  val z: Float,
)
