/*
 * Mirrors text-to-speech progress into a Compose flag that is true while an utterance plays and
 * false once it ends or fails.
 */
package com.quadelia.world.brain

import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.MutableState

internal class ExercisePanelSpeechListener(private val speaking: MutableState<Boolean>) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        speaking.value = true
    }

    override fun onDone(utteranceId: String?) {
        speaking.value = false
    }

    /**
     * Clearing the flag on error keeps it from staying true after a failed utterance.
     */
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        speaking.value = false
    }
}
