/*
 * Turns raw sensor events into at most one motion sample per 100 ms of elapsed realtime and
 * publishes each one through a Compose state.
 */
package com.quadelia.world.brain

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.os.SystemClock
import androidx.compose.runtime.MutableState

internal class MotionSensorListener(
    private val sample: MutableState<NativeMotionSample?>,
) : SensorEventListener {
    /**
     * Elapsed-realtime milliseconds of the last published sample, starting at 0.
     */
    private var lastPaint = 0L

    override fun onSensorChanged(event: SensorEvent) {
        val now = SystemClock.elapsedRealtime()
        // Accelerometer only, and at most one repaint every 100 ms.
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER ||
            event.values.size < 3 || now - lastPaint < 100
        ) {
            return
        }
        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]
        // lastPaint is set only after this check, so a non-finite reading does not block the next
        // valid one for 100 ms.
        if (!x.isFinite() || !y.isFinite() || !z.isFinite()) return
        lastPaint = now
        sample.value = NativeMotionSample(x, y, z)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
