/*
 * Turns a time-ordered stream of heading-error samples into a single true result once the error
 * stays within enterDegrees for stableMillis. Each sample call updates the shared dwell
 * timestamps, the armed flag and the last signal time. After a signal the detector stays disarmed
 * until the error rises past exitDegrees, so holding alignment yields only one signal. Errors
 * between the two thresholds pause a dwell for up to forgivenessMillis and then reset it.
 */
package com.lorsaro.tazaprayer.platform.sensors

class QiblaAlignmentDetector(
    private val enterDegrees: Double = 3.0,
    private val exitDegrees: Double = 6.0,
    private val stableMillis: Long = 600L,
    private val cooldownMillis: Long = 1_500L,
    private val forgivenessMillis: Long = 150L,
) {
    /**
     * Start of the current dwell inside enterDegrees; null while no dwell is running.
     */
    private var enteredAt: Long? = null
    private var lastWithinEnterAt: Long? = null
    private var armed = true
    /**
     * Long.MIN_VALUE means no signal has fired yet; it is tested before subtracting, so no gap is
     * ever computed from it.
     */
    private var lastSignalAt: Long = Long.MIN_VALUE

    fun sample(
        errorDegrees: Double,
        elapsedMillis: Long,
        onDebugEvent: ((String) -> Unit)? = null,
    ): Boolean {
        if (!errorDegrees.isFinite()) {
            if (enteredAt != null) {
                onDebugEvent?.invoke("dwell_reset reason=non_finite_error")
            }
            enteredAt = null
            lastWithinEnterAt = null
            return false
        }
        if (errorDegrees > exitDegrees) {
            if (enteredAt != null) {
                onDebugEvent?.invoke("dwell_reset reason=exceeded_exit_threshold error=$errorDegrees")
            }
            armed = true
            enteredAt = null
            lastWithinEnterAt = null
            return false
        }
        if (!armed) {
            return false
        }
        if (errorDegrees > enterDegrees) {
            // Brief excursions past the enter threshold are tolerated for forgivenessMillis.
            val previousWithin = lastWithinEnterAt
            // Example: last within-threshold sample at 1000 ms and error 4 at 1100 ms give a gap
            // of 100, which is within 150, so the dwell is kept.
            if (enteredAt != null && previousWithin != null && elapsedMillis - previousWithin <= forgivenessMillis) {
                onDebugEvent?.invoke("forgiveness_window_entry error=$errorDegrees gapMillis=${elapsedMillis - previousWithin}")
                return false
            }
            if (enteredAt != null) {
                onDebugEvent?.invoke("dwell_reset reason=forgiveness_window_exceeded error=$errorDegrees")
            }
            enteredAt = null
            lastWithinEnterAt = null
            return false
        }

        if (enteredAt == null) {
            onDebugEvent?.invoke("dwell_start error=$errorDegrees")
            enteredAt = elapsedMillis
        }
        lastWithinEnterAt = elapsedMillis
        val dwellStart = enteredAt ?: elapsedMillis

        val cooldownReady = lastSignalAt == Long.MIN_VALUE || elapsedMillis - lastSignalAt >= cooldownMillis
        // Example: a dwell starting at 1000 ms reaches 600 ms at 1600 ms and fires if the cooldown
        // has passed.
        if (elapsedMillis - dwellStart >= stableMillis && cooldownReady) {
            armed = false
            lastSignalAt = elapsedMillis
            enteredAt = null
            lastWithinEnterAt = null
            onDebugEvent?.invoke("aligned_sound_trigger dwellMillis=${elapsedMillis - dwellStart}")
            return true
        }
        return false
    }
}
