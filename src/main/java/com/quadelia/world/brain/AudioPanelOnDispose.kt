/*
 * Closes the audio controller when the effect holding it leaves composition.
 */
package com.quadelia.world.brain

import androidx.compose.runtime.DisposableEffectResult

internal class AudioPanelOnDispose(private val controller: WellnessAudioController) : DisposableEffectResult {
    override fun dispose() {
        controller.close()
    }
}
