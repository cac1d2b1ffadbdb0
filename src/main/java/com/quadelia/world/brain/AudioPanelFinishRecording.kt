/*
 * Packages the audio panel's recording state into a no-argument callback, so a caller can finish a
 * recording without holding each state holder itself.
 */
package com.quadelia.world.brain

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

internal class AudioPanelFinishRecording(
    private val controller: WellnessAudioController,
    private val records: SnapshotStateList<SessionAudio>,
    private val recording: MutableState<Boolean>,
    private val startedAt: MutableLongState,
    private val elapsed: MutableLongState,
    private val recordingFile: MutableState<File?>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // All seven holders pass straight through in constructor order, so whatever
        // finishAudioRecording writes is what the panel observes.
        finishAudioRecording(controller, records, recording, startedAt, elapsed, recordingFile, error)
    }
}
