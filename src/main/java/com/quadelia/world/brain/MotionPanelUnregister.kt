/*
 * Detaches the motion listener from the sensor manager on disposal, so accelerometer callbacks
 * stop updating panel state.
 */
package com.quadelia.world.brain

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

internal class MotionPanelUnregister(
    private val manager: SensorManager,
    private val listener: MotionSensorListener,
) : DisposableEffectResult {
    override fun dispose() {
        manager.unregisterListener(listener)
    }
}
