/*
 * Reports which feedback channels QiblaFeedback.signal tried to use.
 */
package com.lorsaro.tazaprayer.platform.sensors

data class QiblaFeedbackResult(val soundAttempted: Boolean, val vibrationAttempted: Boolean)
