/*
 * Wraps the pulse panel's state into a no-argument callback that forwards it to finishPulse.
 */
package com.quadelia.world.brain

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class PulsePanelFinish(
    private val running: MutableState<Boolean>,
    private val startedAt: MutableLongState,
    private val elapsed: MutableLongState,
    private val currentBeats: State<Int>,
    private val error: MutableState<String>,
    private val result: MutableState<WellnessRules.PulseResult?>,
) : () -> Unit {
    override fun invoke() {
        // currentBeats is passed read-only, while the running, timing, error and result holders
        // are passed mutable.
        finishPulse(running, startedAt, elapsed, currentBeats, error, result)
    }
}
