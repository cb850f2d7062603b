/*
 * Builds a tab-separated Qibla heading diagnostics report in debug builds and can save it as a
 * text file in the app cache. captureQiblaDiagnostics writes a header block. It then collects a
 * private QiblaSensor and, every half second for nine seconds, appends a row that diagnosticsRow
 * builds from the latest QiblaState and QiblaSensor.debugSnapshot. Each row joins three column
 * groups: sensor readings, reference-frame comparisons and filter values. Their order must match
 * the 33 header names.
 */
package com.lorsaro.tazaprayer

import android.content.Context
import android.hardware.SensorManager
import android.os.Build
import com.lorsaro.tazaprayer.core.engine.QiblaMath
import com.lorsaro.tazaprayer.core.model.QiblaState
import com.lorsaro.tazaprayer.platform.location.AndroidForegroundLocation
import com.lorsaro.tazaprayer.platform.sensors.QiblaSensor
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Together these give about 18 rows. The loop sleeps 500 ms before each row and stops starting
 * rows once 9,000 ms have passed, so the last row can land a little after 9 s.
 */
private const val CAPTURE_DURATION_MS = 9_000L
private const val CAPTURE_SAMPLE_INTERVAL_MS = 500L

/**
 * Runs a short dedicated collection session (with its own [QiblaSensor], independent of the
 * visible Qibla screen's collection state) and returns a human-attachable diagnostics report.
 *
 * Uses [AndroidForegroundLocation.peekCached]: a cached fix is enough for comparison
 * logging -- it doesn't need to be the freshest possible reading.
 */
suspend fun captureQiblaDiagnostics(
    context: Context,
    rotation: () -> Int,
): String {
    // Release builds get only this message, and no location lookup or sensor work happens.
    if (!BuildConfig.DEBUG) return "Qibla diagnostics are available in debug builds only."
    // Without a cached fix the capture ends early with instructions instead of a report, because
    // the sensor flow is started with this location.
    val fix = AndroidForegroundLocation(context).peekCached()
        ?: return "No cached device location available.\n" +
            "Open the Qibla screen first so a location fix exists, then retry this capture."
    val location = fix.location

    val sb = StringBuilder()
    sb.appendLine("TAZA Qibla Diagnostics")
    sb.appendLine("captured=${Instant.now()}")
    sb.appendLine("version=1.0.0-rc3 (67)")
    sb.appendLine("source=132d6702cfaa2c61bad4bc1cc38b3e70f0fd4847")
    sb.appendLine("device=${Build.MANUFACTURER} ${Build.MODEL} API=${Build.VERSION.SDK_INT}")
    sb.appendLine("location lat=${"%.4f".format(location.latitude)} lon=${"%.4f".format(location.longitude)} accuracyM=${"%.0f".format(fix.accuracyMeters)}")
    sb.appendLine("Production heading prefers a fresh Sensor.TYPE_HEADING true-north sample when available; otherwise it falls back to legacy magnetic azimuth + declination.")
    sb.appendLine("Rotation-vector remains comparison-only telemetry and never drives the displayed heading.")
    sb.appendLine("TYPE_HEADING already reports true-north degrees per the platform contract - no declination is applied to it.")
    sb.appendLine("True North: target=trueTarget; heading=normalize(rawMagneticHeading+declination).")
    sb.appendLine("Magnetic North: target=normalize(trueTarget-declination); heading=rawMagneticHeading.")
    sb.appendLine("Reference-app-style: target=trueTarget; heading=rawMagneticHeading. Diagnostic comparison only — mixed reference frames, not production math.")
    sb.appendLine("Mode errors are absolute degrees; LEFT/RIGHT use signed target-minus-heading; ALIGNED means <=3 degrees.")
    sb.appendLine()
    // diagnosticsRow must emit cells in exactly this order and count. An extra or missing cell
    // shifts every later column under the wrong name.
    sb.appendLine(
        listOf(
            "elapsedMs",
            "timestamp",
            "qiblaBearing",
            "legacyRawMagneticAz",
            "declination",
            "legacyTrueHeading",
            "rotationVectorRawHeading",
            "rotationVectorTrueHeading",
            "legacyAngularError",
            "rotationVectorAngularError",
            "typeHeadingValue",
            "typeHeadingAccuracyDeg",
            "typeHeadingAngularError",
            "magneticAccuracy",
            "displayRotation",
            "headingSource",
            "turnState",
            "trueTarget",
            "magneticTarget",
            "rawMagneticHeading",
            "referenceDeclination",
            "trueHeading",
            "trueModeError",
            "magneticModeError",
            "referenceStyleError",
            "trueModeState",
            "magneticModeState",
            "referenceStyleState",
            "canonicalProductionHeading",
            "stabilizedDisplayHeading",
            "angularDelta",
            "filterAlpha",
            "sampleDtSeconds",
        ).joinToString("\t")
    )

    // The collector coroutine writes latest and the sampling loop reads it. It stays null until
    // the first emission, which diagnosticsRow reports as no-sample-yet. headingSensorEverPresent
    // latches true once any snapshot reports a heading sensor.
    var latest: QiblaState? = null
    var rows = 0
    var headingSensorEverPresent = false
    coroutineScope {
        val collectJob = launch {
            QiblaSensor(context).observe(location, rotation).collect { latest = it }
        }
        try {
            val startNanos = System.nanoTime()
            // Elapsed time comes from System.nanoTime, so wall-clock changes cannot stretch or
            // shorten the window. Integer division gives whole milliseconds: for example,
            // 9,000,400,000 ns becomes 9000 ms, which ends the loop.
            while ((System.nanoTime() - startNanos) / 1_000_000 < CAPTURE_DURATION_MS) {
                delay(CAPTURE_SAMPLE_INTERVAL_MS)
                val elapsedMs = (System.nanoTime() - startNanos) / 1_000_000
                QiblaSensor.debugSnapshot?.let { snap ->
                    if (snap.headingSensorPresent) headingSensorEverPresent = true
                }
                sb.appendLine(diagnosticsRow(elapsedMs, latest))
                rows++
            }
        } finally {
            // coroutineScope waits for all its children, so without this cancel the function would
            // not return while the sensor flow keeps emitting. Because it sits in finally, it also
            // runs when the caller cancels the capture.
            collectJob.cancel()
        }
    }

    sb.appendLine()
    // The summary depends on whether any sampled snapshot reported the heading sensor, not only
    // the last one.
    sb.appendLine(
        if (headingSensorEverPresent) {
            "Sensor.TYPE_HEADING is available on this device/OS - see typeHeadingValue above for the independent true-north cross-check."
        } else {
            "Sensor.TYPE_HEADING is NOT available on this device/OS (requires API 34+ with hardware support) - only legacy/rotation-vector columns are meaningful."
        }
    )
    sb.appendLine("$rows samples over ${CAPTURE_DURATION_MS}ms. Compare legacyTrueHeading vs rotationVectorTrueHeading vs typeHeadingValue against another physical reference app bearing recorded while the phone was held flat and stationary.")
    return sb.toString()
}

private fun diagnosticsRow(elapsedMs: Long, state: QiblaState?): String {
    val snap = QiblaSensor.debugSnapshot
    // A Live state is judged by the signed QiblaMath.difference of bearing and heading. Anything
    // within 3 degrees either way is aligned, so -10 gives left and 4 gives right. Non-live states
    // carry their reason instead.
    val turnState = when {
        state is QiblaState.Live -> {
            val error = QiblaMath.difference(state.bearingTrueDegrees, state.headingTrueDegrees)
            if (abs(error) <= 3.0) "aligned" else if (error < 0) "left" else "right"
        }
        state is QiblaState.BearingOnly -> "not-live:${state.reason}"
        state is QiblaState.CalibrationRequired -> "not-live:calibration-required"
        state == null -> "not-live:no-sample-yet"
        else -> "not-live"
    }
    val columns = if (snap != null) {
        val headingSensorDeg = snap.headingSensorValue
        // The TYPE_HEADING value column reads unavailable when the sensor is absent and n/a when
        // it is present without a value. The error column holds the absolute difference from the
        // Qibla bearing whenever a value exists.
        val typeHeadingColumn = if (!snap.headingSensorPresent) "unavailable" else rowDeg(headingSensorDeg)
        val typeHeadingErrorColumn = if (headingSensorDeg != null) {
            rowDeg(abs(QiblaMath.difference(snap.qiblaBearingTrue, headingSensorDeg)))
        } else if (snap.headingSensorPresent) "n/a" else "unavailable"
        listOf(
            elapsedMs.toString(),
            Instant.now().toString(),
            rowDeg(snap.qiblaBearingTrue),
            rowDeg(snap.legacyRawMagneticAzimuth),
            rowDeg(snap.declinationDegrees),
            rowDeg(snap.legacyTrueHeading),
            rowDeg(snap.rotationVectorRawAzimuth),
            rowDeg(snap.rotationVectorTrueHeading),
            rowDeg(snap.legacyAngularError),
            rowDeg(snap.rotationVectorAngularError),
            typeHeadingColumn,
            rowDeg(snap.headingSensorAccuracyDegrees),
            typeHeadingErrorColumn,
            rowAccuracyLabel(snap.sensorAccuracy),
            snap.displayRotation.toString(),
            snap.productionHeadingSource,
            turnState,
        )
    } else {
        // Without a snapshot the row still has 17 cells: three leading cells, thirteen blanks and
        // turnState. This keeps turnState under its own header.
        listOf(
            elapsedMs.toString(),
            Instant.now().toString(),
            "no sample yet",
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            turnState,
        )
    }
    // Reference-frame values are recomputed for each row from the snapshot's bearing, raw magnetic
    // azimuth and declination. They fill header positions trueTarget through referenceStyleState,
    // and the competitorStyle result supplies the reference-style cells.
    val modeColumns = if (snap != null) {
        val ref = QiblaReferenceDiagnostics.compare(
            snap.qiblaBearingTrue,
            snap.legacyRawMagneticAzimuth,
            snap.declinationDegrees,
        )
        listOf(
            rowDeg(ref.trueNorth.target),
            rowDeg(ref.magneticNorth.target),
            rowDeg(ref.magneticNorth.heading),
            rowDeg(snap.declinationDegrees),
            rowDeg(ref.trueNorth.heading),
            rowDeg(ref.trueNorth.angularError),
            rowDeg(ref.magneticNorth.angularError),
            rowDeg(ref.competitorStyle.angularError),
            ref.trueNorth.state,
            ref.magneticNorth.state,
            ref.competitorStyle.state,
        )
    } else {
        // Eleven placeholders keep the row at 33 cells when no snapshot exists.
        List(11) { "n/a" }
    }
    val trailingColumns = if (snap != null) {
        listOf(
            rowDeg(snap.canonicalHeadingDegrees),
            rowDeg(snap.stabilizedDisplayHeadingDegrees),
            rowDeg(snap.angularDeltaDegrees),
            "%.3f".format(snap.filterAlpha),
            "%.3f".format(snap.sampleDtSeconds),
        )
    } else {
        // Five placeholders stand in for the canonicalProductionHeading through sampleDtSeconds
        // cells.
        List(5) { "n/a" }
    }
    return (columns + modeColumns + trailingColumns).joinToString("\t")
}

/**
 * Null becomes n/a, and other values get one decimal, so 12.345 becomes 12.3.
 */
private fun rowDeg(v: Double?): String = if (v == null) "n/a" else "%.1f".format(v)

/**
 * Any status other than LOW, MEDIUM or HIGH is labelled UNRELIABLE, including
 * SENSOR_STATUS_UNRELIABLE and SENSOR_STATUS_NO_CONTACT.
 */
private fun rowAccuracyLabel(v: Int): String = when (v) {
    SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "LOW"
    SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "MEDIUM"
    SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "HIGH"
    else -> "UNRELIABLE"
}

fun writeQiblaDiagnosticsFile(context: Context, report: String): File {
    // Reports go in a qibla-diagnostics folder under the app cache directory. If the folder
    // already exists, mkdirs changes nothing.
    val dir = File(context.cacheDir, "qibla-diagnostics").apply { mkdirs() }
    // The file name uses a UTC stamp with one-second resolution. Two writes in the same second
    // share a name, and writeText replaces the earlier report.
    val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
        .withZone(ZoneOffset.UTC)
        .format(Instant.now())
    val file = File(dir, "TAZA-Qibla-Diagnostics-$stamp.txt")
    file.writeText(report)
    return file
}
