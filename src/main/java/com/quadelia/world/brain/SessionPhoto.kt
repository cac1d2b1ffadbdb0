/*
 * Pairs a captured bitmap with its id and a kind label.
 */
package com.quadelia.world.brain

import android.graphics.Bitmap

internal data class SessionPhoto(
  val id: String,
  val kind: String,
  val bitmap: Bitmap,
)
