/*
 * Smooths a stream of raw compass headings for display, keeping the last shown heading and
 * timestamp between update calls. The first call after construction or reset snaps straight to the
 * input. Later calls hold the heading inside a deadband, or else ease toward the target with a
 * time constant picked by how far off it is, then cap the step by a maximum turn rate. Every call
 * records a QiblaDisplaySample readable through current.
 */
package com.lorsaro.tazaprayer.platform.sensors

import com.lorsaro.tazaprayer.core.engine.QiblaMath
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sign

class QiblaDisplayStabilizer(
    private val deadbandDegrees: Double = 1.5,
    private val jitterThresholdDegrees: Double = 10.0,
    private val moderateThresholdDegrees: Double = 30.0,
    private val jitterTauSeconds: Double = 0.8,
    private val moderateTauSeconds: Double = 0.35,
    private val largeRotationTauSeconds: Double = 0.12,
    private val maxDegreesPerSecond: Double? = 720.0,
) {
    /**
     * Null until the first update and again after reset; the filter counts as primed only once
     * this and lastElapsedMillis are both set.
     */
    private var displayedHeading: Double? = null
    private var lastElapsedMillis: Long? = null
    private var lastSample: QiblaDisplaySample? = null

    val current: QiblaDisplaySample?
        get() = lastSample

    fun reset() {
        displayedHeading = null
        lastElapsedMillis = null
        lastSample = null
    }

    fun update(canonicalHeadingDegrees: Double, elapsedMillis: Long): Double {
        require(canonicalHeadingDegrees.isFinite())
        val previousHeading = displayedHeading
        val previousElapsed = lastElapsedMillis
        // Stored before any early return, so the next dt is measured from this call even when this
        // sample is held.
        lastElapsedMillis = elapsedMillis

        if (previousHeading == null || previousElapsed == null) {
            val normalized = QiblaMath.normalize(canonicalHeadingDegrees)
            displayedHeading = normalized
            lastSample = QiblaDisplaySample(
                canonicalHeadingDegrees = canonicalHeadingDegrees,
                stabilizedHeadingDegrees = normalized,
                angularDeltaDegrees = 0.0,
                alpha = 1.0,
                sampleDtSeconds = 0.0,
            )
            return normalized
        }

        val dtSeconds = (elapsedMillis - previousElapsed) / 1_000.0
        // A repeated or earlier timestamp gives no time to ease over, so the heading is held.
        if (dtSeconds <= 0.0) {
            lastSample = QiblaDisplaySample(
                canonicalHeadingDegrees = canonicalHeadingDegrees,
                stabilizedHeadingDegrees = previousHeading,
                angularDeltaDegrees = 0.0,
                alpha = 0.0,
                sampleDtSeconds = 0.0,
            )
            return previousHeading
        }

        val delta = QiblaMath.difference(canonicalHeadingDegrees, previousHeading)
        val absDelta = abs(delta)
        if (absDelta < deadbandDegrees) {
            lastSample = QiblaDisplaySample(
                canonicalHeadingDegrees = canonicalHeadingDegrees,
                stabilizedHeadingDegrees = previousHeading,
                angularDeltaDegrees = delta,
                alpha = 0.0,
                sampleDtSeconds = dtSeconds,
            )
            return previousHeading
        }

        // Bigger errors get a shorter time constant so the display catches up faster: with the
        // defaults, up to 10 degrees uses 0.8 s, up to 30 uses 0.35 s, beyond that 0.12 s.
        val tauSeconds = when {
            absDelta <= jitterThresholdDegrees -> jitterTauSeconds
            absDelta <= moderateThresholdDegrees -> moderateTauSeconds
            else -> largeRotationTauSeconds
        }
        // Exponential smoothing scaled by elapsed time: with dt 0.1 s and tau 0.8 s, alpha is 1 -
        // e^-0.125, about 0.12, so a 5 degree error moves about 0.6 degrees.
        val alpha = 1.0 - exp(-dtSeconds / tauSeconds)
        var next = QiblaMath.normalize(previousHeading + delta * alpha)

        // Passing null turns the cap off. With the default 720 degrees per second and dt 0.1 s, a
        // step of 96 degrees is cut to 72 in the same direction.
        maxDegreesPerSecond?.let { maxSpeed ->
            val limitedDelta = QiblaMath.difference(next, previousHeading)
            val maxStep = maxSpeed * dtSeconds
            if (abs(limitedDelta) > maxStep) {
                next = QiblaMath.normalize(
                    previousHeading + sign(limitedDelta) * maxStep,
                )
            }
        }

        displayedHeading = next
        lastSample = QiblaDisplaySample(
            canonicalHeadingDegrees = canonicalHeadingDegrees,
            stabilizedHeadingDegrees = next,
            angularDeltaDegrees = delta,
            alpha = alpha,
            sampleDtSeconds = dtSeconds,
        )
        return next
    }
}
