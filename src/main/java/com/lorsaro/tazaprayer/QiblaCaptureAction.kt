/*
 * Runs a Qibla diagnostics capture for the activity and tracks it in three Compose states: a busy
 * flag, an error text and a report text. Both texts are cleared first, so after a finished capture
 * at most one of them is set.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal class QiblaCaptureAction(
    private val capturing: MutableState<Boolean>,
    private val captureError: MutableState<String?>,
    private val captureReport: MutableState<String?>,
    private val activity: MainActivity,
) {
    suspend fun run() {
            capturing.value = true
            captureError.value = null
            captureReport.value = null
            runCatching {
                captureQiblaDiagnostics(activity) {
                    // Current rotation of the activity's display.
                    @Suppress("DEPRECATION")
                    activity.windowManager.defaultDisplay.rotation
                }
            }.onSuccess {
                captureReport.value = it
            }.onFailure {
                // A cancelled capture (the screen was left) is no capture error: it propagates.
                if (it is CancellationException) { capturing.value = false; throw it }
                // An exception without a message falls back to its class's simple name, so the
                // error text is never null after a failure.
                captureError.value = it.message ?: it.javaClass.simpleName
            }
            capturing.value = false
    }
}
