/*
 * Tears down Qibla screen resources when a Compose DisposableEffect leaves composition. It
 * detaches the lifecycle observer from the activity, then closes the location controller and the
 * feedback.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

import com.lorsaro.tazaprayer.platform.location.QiblaLocationController
import com.lorsaro.tazaprayer.platform.sensors.QiblaFeedback

class QiblaHostDisposable(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver,
    private val controller: QiblaLocationController,
    private val feedback: QiblaFeedback,
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
        controller.close()
        feedback.close()
    }
}
