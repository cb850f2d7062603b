/*
 * Builds three readings of one target and one compass heading, each using the declination
 * differently, and grades each one by its error. compare normalizes both inputs, then adds
 * declination to the heading (trueNorth), subtracts it from the target (magneticNorth), or leaves
 * both unshifted (competitorStyle). Each Reading recomputes its error and state from target and
 * heading every time they are read.
 */
package com.lorsaro.tazaprayer

import com.lorsaro.tazaprayer.core.engine.QiblaMath
import kotlin.math.abs

object QiblaReferenceDiagnostics {
    const val MIXED_FRAME_WARNING = "Diagnostic comparison only — mixed reference frames, not production math."

    fun compare(
        trueTarget: Double,
        rawMagneticHeading: Double,
        declination: Double
    ): Comparison {
        // Rejects NaN or infinite inputs with IllegalArgumentException before any arithmetic.
        require(trueTarget.isFinite() && rawMagneticHeading.isFinite() && declination.isFinite())
        val target = QiblaMath.normalize(trueTarget)
        val raw = QiblaMath.normalize(rawMagneticHeading)
        return Comparison(
            trueNorth = Reading(target, QiblaMath.normalize(raw + declination), declination),
            magneticNorth = Reading(QiblaMath.normalize(target - declination), raw, declination),
            competitorStyle = Reading(target, raw, declination)
        )
    }

    data class Reading(
        val target: Double,
        val heading: Double,
        val declination: Double
    ) {
        val signedError: Double get() = QiblaMath.difference(target, heading)
        val angularError: Double get() = abs(signedError)
        val state: String get() = when {
            // An error of exactly 3.0 still counts as aligned; the sign picks LEFT or RIGHT only
            // beyond that.
            angularError <= 3.0 -> "ALIGNED"
            signedError < 0 -> "LEFT"
            else -> "RIGHT"
        }
    }

    data class Comparison(
        val trueNorth: Reading,
        val magneticNorth: Reading,
        val competitorStyle: Reading
    )
}
