/*
 * Snapshot of one stabilizer step: raw and shown heading, the error between them, the smoothing
 * factor and elapsed seconds.
 */
package com.lorsaro.tazaprayer.platform.sensors

data class QiblaDisplaySample(
    val canonicalHeadingDegrees: Double,
    val stabilizedHeadingDegrees: Double,
    val angularDeltaDegrees: Double,
    val alpha: Double,
    val sampleDtSeconds: Double,
)
