/*
 * Pairs a recorded audio file with its id and elapsed milliseconds.
 */
package com.quadelia.world.brain

import java.io.File

internal data class SessionAudio(
  val id: String,
  val file: File,
  val elapsedMs: Long,
)
