/*
 * Holds one sample of compass diagnostics: raw and declination-corrected headings from two sensor
 * paths, the true Qibla bearing, each path's angular error, sensor accuracy, display rotation, the
 * chosen heading source and smoothing filter values.
 */
package com.lorsaro.tazaprayer.platform.sensors

data class QiblaDebugSnapshot(
    val legacyRawMagneticAzimuth: Double,
    val declinationDegrees: Double,
    val legacyTrueHeading: Double,
    val rotationVectorRawAzimuth: Double?,
    val rotationVectorTrueHeading: Double?,
    val qiblaBearingTrue: Double,
    val legacyAngularError: Double,
    val rotationVectorAngularError: Double?,
    val sensorAccuracy: Int,
    val displayRotation: Int,
    val elapsedSinceResumeMs: Long,
    val headingSensorPresent: Boolean,
    val headingSensorValue: Double?,
    val headingSensorAccuracyDegrees: Double?,
    val productionHeadingSource: String,
    val canonicalHeadingDegrees: Double,
    val stabilizedDisplayHeadingDegrees: Double,
    val angularDeltaDegrees: Double,
    val filterAlpha: Double,
    val sampleDtSeconds: Double,
)
