/*
 * Closes the camera controller when the effect holding it leaves composition.
 */
package com.quadelia.world.brain

import androidx.compose.runtime.DisposableEffectResult

internal class PhotoPanelOnDispose(private val controller: WellnessCameraController) : DisposableEffectResult {
    override fun dispose() {
        controller.close()
    }
}
