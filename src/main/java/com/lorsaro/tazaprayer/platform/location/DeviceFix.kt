/*
 * Bundles one device location reading with its accuracy in metres, age in milliseconds, an
 * approximate flag and a nanosecond timestamp.
 */
package com.lorsaro.tazaprayer.platform.location

import com.lorsaro.tazaprayer.core.model.QiblaLocation

data class DeviceFix(
    val location: QiblaLocation,
    val accuracyMeters: Float,
    val ageMillis: Long,
    val approximate: Boolean,
    val elapsedNanos: Long,
)
