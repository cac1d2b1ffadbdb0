/*
 * When the effect leaves composition, halts any current speech, then releases the text-to-speech
 * engine.
 */
package com.quadelia.world.brain

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

internal class ExercisePanelOnDispose(private val tts: TextToSpeech) : DisposableEffectResult {
    override fun dispose() {
        tts.stop()
        tts.shutdown()
    }
}
