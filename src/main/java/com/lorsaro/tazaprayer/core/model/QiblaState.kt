/*
 * A sealed set of qibla outcomes: three states without data, one failure with a reason, and three
 * that carry a true-north bearing with its location.
 */
package com.lorsaro.tazaprayer.core.model

import java.time.Instant

sealed interface QiblaState {
    data object Loading : QiblaState

    data object PermissionDenied : QiblaState

    data object LocationRequired : QiblaState

    data class BearingOnly(
        val bearingTrueDegrees: Double,
        val location: QiblaLocation,
        val reason: String,
    ) : QiblaState

    /**
     * Only Live adds a device heading, also relative to true north, and the time it was measured.
     */
    data class Live(
        val bearingTrueDegrees: Double,
        val headingTrueDegrees: Double,
        val location: QiblaLocation,
        val measuredAt: Instant,
    ) : QiblaState

    data class CalibrationRequired(
        val bearingTrueDegrees: Double,
        val location: QiblaLocation,
    ) : QiblaState

    data class Unavailable(
        val reason: String,
    ) : QiblaState
}
