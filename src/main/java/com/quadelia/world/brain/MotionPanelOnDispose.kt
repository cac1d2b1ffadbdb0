/*
 * A disposal result with nothing to release, so dispose returns at once.
 */
package com.quadelia.world.brain

import androidx.compose.runtime.DisposableEffectResult

internal class MotionPanelOnDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
