/*
 * Turns accelerometer and magnetometer events, plus an optional platform heading sensor, into a
 * flow of Qibla states for one location. `observe` computes the Qibla bearing once and registers
 * one listener for every sensor. Each accelerometer or magnetic event passes a chain of checks:
 * sample validity, staleness, magnetic accuracy, magnitude plausibility, rotation matrix and
 * display remap. A sample that passes yields a true heading, which a `QiblaDisplayStabilizer`
 * smooths into a `Live` state. Every state after the first goes through `emitDebounced`, and a
 * one-second watchdog reports staleness when events stop; closing the flow cancels the watchdog
 * and unregisters the listener.
 */
package com.lorsaro.tazaprayer.platform.sensors

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.lorsaro.tazaprayer.BuildConfig
import com.lorsaro.tazaprayer.core.engine.QiblaMath
import com.lorsaro.tazaprayer.core.model.QiblaLocation
import com.lorsaro.tazaprayer.core.model.QiblaState
import java.time.Instant
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class QiblaSensor(context: Context) {
    /**
     * Fetched once per instance and shared by every flow that `observe` returns; each collection
     * registers its own listener and keeps its own state.
     */
    private val manager = context.getSystemService(SensorManager::class.java)

    /**
     * `rotation` is called on every accepted sample, so display rotation changes are seen without
     * restarting the flow; the flow is cold, so each collector starts from fresh state.
     */
    fun observe(
        location: QiblaLocation,
        rotation: () -> Int,
    ): Flow<QiblaState> = callbackFlow {
        // If `bearing` throws or yields null, the flow emits `Unavailable`, closes, and returns
        // before any listener is registered.
        val bearing = runCatching { QiblaMath.bearing(location.latitude, location.longitude) }.getOrNull() ?: run {
            trySend(QiblaState.Unavailable("Invalid coordinates or undefined bearing"))
            close()
            return@callbackFlow
        }
        val accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val magnetic = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        // The rotation vector is only read in debug builds and only feeds the comparison figures
        // in the debug snapshot; it never drives the displayed heading.
        val rotationVector = if (BuildConfig.DEBUG) manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) else null
        // Platform-fused true-north heading. When it reports a usable accuracy it is used
        // directly instead of applying geomagnetic declination ourselves.
        val headingSensor = manager.getDefaultSensor(Sensor.TYPE_HEADING)
        // Without both sensors no orientation can be computed, so the numeric bearing is still
        // offered as `BearingOnly` and the flow ends.
        if (accelerometer == null || magnetic == null) {
            trySend(QiblaState.BearingOnly(bearing, location, "Required compass sensors absent"))
            close()
            return@callbackFlow
        }
        // `gravity` and `field` hold the latest accepted sample of each stream; both must be
        // non-null before a heading is computed.
        var gravity: FloatArray? = null
        var field: FloatArray? = null
        // Starts as UNRELIABLE, so samples yield `CalibrationRequired` until a magnetic event or
        // an accuracy callback raises it to MEDIUM or above.
        var accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE
        // Both timestamps start at 0 while `elapsedRealtimeNanos` counts from boot, so on a device
        // up for more than two seconds the watchdog's first tick reports stale if either stream
        // has not delivered yet.
        var gravityAt = 0L
        var magneticAt = 0L
        val stabilizer = QiblaDisplayStabilizer()
        // Compared against `rotation()` on each sample; a change resets the stabilizer so
        // smoothing never blends headings taken under two screen orientations.
        var lastRotation = rotation()
        var rotationVectorValues: FloatArray? = null
        var rotationVectorAt = 0L
        var headingSensorValues: FloatArray? = null
        var headingSensorAt = 0L
        // Null at start, so the first computed heading always resets the stabilizer and records
        // its source.
        var lastHeadingSource: String? = null
        val startedAt = SystemClock.elapsedRealtimeNanos()
        var lastDebugEmit = 0L
        // Two-sided debounce. `unstableDebounced` mirrors the last emitted unstable value and
        // starts unstable, so the first good streak must last STABLE_DEBOUNCE_NANOS before
        // Live is shown. Entering the unstable state takes UNSTABLE_DEBOUNCE_NANOS of
        // non-good samples; leaving it takes the shorter STABLE_DEBOUNCE_NANOS.
        var unstableDebounced = true
        // Timestamp (elapsedRealtimeNanos) at which the current non-good streak began;
        // null while good.
        var nonGoodSinceNanos: Long? = null
        // Timestamp at which the current good streak began; null while non-good.
        var goodSinceNanos: Long? = null

        // Worked case while unstable: good samples at 0, 200 and 400 ms record the streak start at
        // 0, drop the first two, and emit `Live` at 400 ms. While stable, a non-good streak drops
        // its candidates until one arrives 700 ms or more after the streak began. A single sample
        // of the other kind clears the pending streak.
        fun emitDebounced(now: Long, candidate: QiblaState, isGoodState: Boolean) {
            if (isGoodState) {
                nonGoodSinceNanos = null
                if (!unstableDebounced) {
                    trySend(candidate)
                } else {
                    // The first good sample of a streak stores `now` as its start, so that sample
                    // itself gives a difference of zero and is not sent.
                    val goodSince = goodSinceNanos ?: now.also { goodSinceNanos = it }
                    // Clearing the unstable state needs a good streak of STABLE_DEBOUNCE_NANOS.
                    if (now - goodSince >= STABLE_DEBOUNCE_NANOS) {
                        unstableDebounced = false
                        // Cleared so a later unstable episode must build a fresh good streak.
                        goodSinceNanos = null
                        trySend(candidate)
                    }
                }
            } else {
                // Any non-good sample breaks the good streak, so the 400 ms must be uninterrupted.
                goodSinceNanos = null
                if (unstableDebounced) {
                    // Already unstable: show the non-good candidate immediately.
                    trySend(candidate)
                } else {
                    // Entering the unstable state needs a non-good streak of UNSTABLE_DEBOUNCE_NANOS.
                    val since = nonGoodSinceNanos ?: now.also { nonGoodSinceNanos = it }
                    if (now - since >= UNSTABLE_DEBOUNCE_NANOS) {
                        unstableDebounced = true
                        trySend(candidate)
                    }
                }
            }
        }
        // Sent directly rather than through `emitDebounced`, so collectors get a state before the
        // first sensor event.
        trySend(QiblaState.BearingOnly(bearing, location, "Waiting for sensor samples"))
        val listener = object : SensorEventListener {
            // Only magnetometer accuracy is tracked. A drop below MEDIUM resets smoothing and
            // reports calibration. A rise emits nothing here; the next accepted sample produces
            // the new state.
            override fun onAccuracyChanged(sensor: Sensor?, newAccuracy: Int) {
                if (sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    accuracy = newAccuracy
                    if (newAccuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                        stabilizer.reset()
                        emitDebounced(
                            SystemClock.elapsedRealtimeNanos(),
                            QiblaState.CalibrationRequired(bearing, location),
                            isGoodState = false,
                        )
                    }
                }
            }
            override fun onSensorChanged(event: SensorEvent) {
                // `abs(it) <= Float.MAX_VALUE` is false for NaN and both infinities, so only
                // finite values are stored. Rotation-vector events are only stored for the debug
                // comparison and never trigger emission.
                if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
                    if (event.values.size >= 4 && event.values.take(4).all { abs(it) <= Float.MAX_VALUE }) {
                        rotationVectorValues = event.values.clone()
                        rotationVectorAt = event.timestamp
                    }
                    return
                }
                // `values[0]` is taken as the heading and `values[1]` as its accuracy. They are
                // stored and read by the next accelerometer or magnetic event; heading events
                // alone never emit.
                if (event.sensor.type == Sensor.TYPE_HEADING) {
                    if (event.values.size >= 2 &&
                        abs(event.values[0]) <= Float.MAX_VALUE &&
                        abs(event.values[1]) <= Float.MAX_VALUE
                    ) {
                        headingSensorValues = event.values.clone()
                        headingSensorAt = event.timestamp
                    }
                    return
                }
                // Rejects a sample with fewer than three values, any non-finite component, or a
                // timestamp later than the current `elapsedRealtimeNanos`. Both cached vectors are
                // dropped, so a fresh pair must arrive before the next heading.
                if (event.values.size < 3 ||
                    !event.values.take(3).all { abs(it) <= Float.MAX_VALUE } ||
                    event.timestamp > SystemClock.elapsedRealtimeNanos()
                ) {
                    gravity = null
                    field = null
                    stabilizer.reset()
                    emitDebounced(
                        SystemClock.elapsedRealtimeNanos(),
                        QiblaState.BearingOnly(bearing, location, "Invalid sensor sample"),
                        isGoodState = false,
                    )
                    return
                }
                // Only accelerometer and magnetometer events reach this point; the other two
                // sensor types returned above.
                if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    gravity = event.values.clone()
                    gravityAt = event.timestamp
                }
                if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    field = event.values.clone()
                    magneticAt = event.timestamp
                    // Each magnetic sample overwrites the accuracy from the last
                    // `onAccuracyChanged`, so the latest sample's own report governs.
                    accuracy = event.accuracy
                }
                // Until both streams have delivered, events return silently; only the initial
                // state or the watchdog speaks in that time.
                val g = gravity ?: return
                val m = field ?: return
                val now = SystemClock.elapsedRealtimeNanos()
                // A two-second limit on each stream keeps an old vector from one sensor from being
                // paired with a fresh vector from the other.
                if (now - magneticAt > 2_000_000_000L || now - gravityAt > 2_000_000_000L) {
                    stabilizer.reset()
                    emitDebounced(now, QiblaState.BearingOnly(bearing, location, "Sensor samples stale"), isGoodState = false)
                    return
                }
                if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                    // Magnetic accuracy below MEDIUM is not usable for alignment.
                    stabilizer.reset()
                    emitDebounced(now, QiblaState.CalibrationRequired(bearing, location), isGoodState = false)
                    return
                }
                // Example: a gravity magnitude of 9.81 m/s² lies in 7..12.5 and a field of 45 µT
                // lies in 20..80, so the pair is accepted. A field of 95 µT would ask for
                // calibration.
                if (!plausibleSamples(g, m)) {
                    stabilizer.reset()
                    emitDebounced(now, QiblaState.CalibrationRequired(bearing, location), isGoodState = false)
                    return
                }
                // Fresh arrays for every sample; `adjusted` receives the display-aware remap of
                // `matrix`.
                val matrix = FloatArray(9)
                val adjusted = FloatArray(9)
                // `getRotationMatrix` returns false when it cannot build an orientation from this
                // gravity and field pair.
                if (!SensorManager.getRotationMatrix(matrix, null, g, m)) {
                    stabilizer.reset()
                    emitDebounced(now, QiblaState.BearingOnly(bearing, location, "Cannot resolve orientation"), isGoodState = false)
                    return
                }
                val currentRotation = rotation()
                // A new rotation changes the remap axes below, so the smoothed value is discarded
                // first.
                if (currentRotation != lastRotation) {
                    stabilizer.reset()
                    lastRotation = currentRotation
                }
                val (worldAxis, deviceAxis) = axes(currentRotation)
                // This failure path does not reset the stabilizer, unlike the other non-good
                // paths.
                if (!SensorManager.remapCoordinateSystem(matrix, worldAxis, deviceAxis, adjusted)) {
                    emitDebounced(now, QiblaState.BearingOnly(bearing, location, "Screen orientation unavailable"), isGoodState = false)
                    return
                }
                // `usableDisplayTop` rejects remapped matrices it treats as degenerate; its rule
                // sits with it in the companion.
                if (!usableDisplayTop(adjusted)) {
                    // Degenerate remap: show the non-fatal hold-flat cue as a bearing-only state.
                    stabilizer.reset()
                    emitDebounced(
                        now,
                        QiblaState.BearingOnly(bearing, location, "Hold phone flat / Pegang telefon mendatar"),
                        isGoodState = false,
                    )
                    return
                }
                // Orientation angles under the adjusted (display-aware) remap, in radians.
                // angles[0] = azimuth measured from magnetic north.
                val angles = FloatArray(3)
                // `angles[0]` comes back in radians within -π..π, so the degree value below lies
                // within -180..180.
                SensorManager.getOrientation(adjusted, angles)
                // Built per sample at altitude 0 for the current wall-clock time; `declination` is
                // in degrees, east positive.
                val declination = GeomagneticField(
                    location.latitude.toFloat(),
                    location.longitude.toFloat(),
                    0f,
                    System.currentTimeMillis(),
                ).declination
                val rawMagneticAzimuth = Math.toDegrees(angles[0].toDouble())
                val legacyTrueHeading = QiblaMath.trueHeading(rawMagneticAzimuth, declination.toDouble())
                // Read once into a local so freshness and values are judged from the same array.
                val headingValues = headingSensorValues
                // The heading sample must not be in the future and must be at most two seconds
                // old, the same limit used for the other streams.
                val headingSensorUsable = headingValues != null &&
                    headingSensorAt <= now && now - headingSensorAt <= 2_000_000_000L
                val typeHeadingDegrees: Double? =
                    if (headingSensorUsable) QiblaMath.normalize(headingValues!![0].toDouble()) else null
                val typeHeadingAccuracyDegrees: Double? =
                    if (headingSensorUsable) headingValues!![1].toDouble() else null
                // TYPE_HEADING drives the display only while it reports a non-negative accuracy;
                // otherwise the declination-corrected magnetic heading is used.
                val platformTrueHeading: Double? =
                    if (typeHeadingDegrees != null && typeHeadingAccuracyDegrees != null &&
                        typeHeadingAccuracyDegrees >= 0.0
                    ) typeHeadingDegrees else null
                val productionPath =
                    if (platformTrueHeading != null) "platform_true_heading" else "legacy_declination_fallback"
                val productionHeadingDegrees = platformTrueHeading ?: legacyTrueHeading
                // Switching between the platform heading and the declination fallback resets
                // smoothing so values from the two sources are not averaged together.
                if (lastHeadingSource != productionPath) {
                    stabilizer.reset()
                    lastHeadingSource = productionPath
                }
                // The stabilizer is given a millisecond timestamp (`now / 1_000_000`).
                val display = stabilizer.update(productionHeadingDegrees, now / 1_000_000)
                // Throttled so the debug snapshot and log line are refreshed at most every 300 ms.
                if (BuildConfig.DEBUG && now - lastDebugEmit >= DEBUG_LOG_INTERVAL_NANOS) {
                    lastDebugEmit = now
                    var rotationRawDegrees: Double? = null
                    var rotationDegrees: Double? = null
                    var rotationErrorDegrees: Double? = null
                    val candidateRotationVector = rotationVectorValues
                    // The rotation-vector heading uses the same axes and declination as the
                    // production path so the two errors against `bearing` are comparable.
                    if (candidateRotationVector != null &&
                        now - rotationVectorAt <= 2_000_000_000L
                    ) {
                        val rotationMatrix = FloatArray(9)
                        val rotationRemapped = FloatArray(9)
                        SensorManager.getRotationMatrixFromVector(rotationMatrix, candidateRotationVector)
                        if (SensorManager.remapCoordinateSystem(rotationMatrix, worldAxis, deviceAxis, rotationRemapped)) {
                            val rotationAngles = FloatArray(3)
                            SensorManager.getOrientation(rotationRemapped, rotationAngles)
                            val rotationRaw = Math.toDegrees(rotationAngles[0].toDouble())
                            val legacy = QiblaMath.trueHeading(rotationRaw, declination.toDouble())
                            rotationRawDegrees = rotationRaw
                            rotationDegrees = legacy
                            rotationErrorDegrees = abs(QiblaMath.difference(bearing, legacy))
                        }
                    }
                    val activeStage = stabilizer.current
                    val legacyErrorDegrees = abs(QiblaMath.difference(bearing, legacyTrueHeading))
                    // Published to the companion field; `awaitClose` clears it when the flow ends.
                    debugSnapshot = QiblaDebugSnapshot(
                        legacyRawMagneticAzimuth = rawMagneticAzimuth,
                        declinationDegrees = declination.toDouble(),
                        legacyTrueHeading = legacyTrueHeading,
                        rotationVectorRawAzimuth = rotationRawDegrees,
                        rotationVectorTrueHeading = rotationDegrees,
                        qiblaBearingTrue = bearing,
                        legacyAngularError = legacyErrorDegrees,
                        rotationVectorAngularError = rotationErrorDegrees,
                        sensorAccuracy = accuracy,
                        displayRotation = currentRotation,
                        elapsedSinceResumeMs = (now - startedAt) / 1_000_000,
                        headingSensorPresent = headingSensor != null,
                        headingSensorValue = typeHeadingDegrees,
                        headingSensorAccuracyDegrees = typeHeadingAccuracyDegrees,
                        productionHeadingSource = productionPath,
                        canonicalHeadingDegrees = productionHeadingDegrees,
                        stabilizedDisplayHeadingDegrees = display,
                        angularDeltaDegrees = activeStage?.angularDeltaDegrees ?: 0.0,
                        filterAlpha = activeStage?.alpha ?: 0.0,
                        sampleDtSeconds = activeStage?.sampleDtSeconds ?: 0.0,
                    )
                    Log.d(
                        "TazaQiblaDebug",
                        "source=$productionPath production=$productionHeadingDegrees legacyTrue=$legacyTrueHeading " +
                            "rvTrue=$rotationDegrees typeHeading=$typeHeadingDegrees" +
                            "(+/-$typeHeadingAccuracyDegrees) bearing=$bearing legacyErr=${abs(QiblaMath.difference(bearing, legacyTrueHeading))} " +
                            "rvErr=$rotationErrorDegrees decl=$declination accuracy=$accuracy rotation=$currentRotation " +
                            "stabilized=$display filterAlpha=${activeStage?.alpha} dt=${activeStage?.sampleDtSeconds}",
                    )
                }
                // A sample that passed every check yields a Live candidate, subject to the debounce.
                val candidate = QiblaState.Live(bearing, display, location, Instant.now())
                // The `Live` state carries the stabilized heading, not the raw one, and may be
                // dropped while a good streak is still building.
                emitDebounced(now, candidate, isGoodState = true)
            }
        }
        // Both required sensors must register; if either fails, the listener is removed from any
        // sensor it did reach and the flow closes.
        val registeredA = manager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI)
        val registeredM = manager.registerListener(listener, magnetic, SensorManager.SENSOR_DELAY_UI)
        if (!registeredA || !registeredM) {
            manager.unregisterListener(listener)
            trySend(QiblaState.BearingOnly(bearing, location, "Sensor registration failed"))
            close()
            return@callbackFlow
        }
        // Optional sensors: a failed registration here is ignored and only removes that input.
        if (rotationVector != null) {
            manager.registerListener(listener, rotationVector, SensorManager.SENSOR_DELAY_UI)
        }
        if (headingSensor != null) {
            manager.registerListener(listener, headingSensor, SensorManager.SENSOR_DELAY_UI)
        }
        // Runs in the flow's producer scope. It covers streams that stop delivering entirely, a
        // case `onSensorChanged` cannot detect because it is never called.
        val watchdog = launch {
            while (isActive) {
                delay(1_000)
                val ts = SystemClock.elapsedRealtimeNanos()
                if (ts - magneticAt > 2_000_000_000L || ts - gravityAt > 2_000_000_000L) {
                    stabilizer.reset()
                    // A stale stream clears any active good streak and is reported through the debounce.
                    emitDebounced(ts, QiblaState.BearingOnly(bearing, location, "Sensor samples stale"), isGoodState = false)
                }
            }
        }
        // Runs when the collector cancels or the channel closes, so no listener or watchdog
        // outlives the flow.
        awaitClose {
            watchdog.cancel()
            manager.unregisterListener(listener)
            debugSnapshot = null
        }
    }
    companion object {
        // Debounce windows: entering the unstable state takes sustained non-good evidence,
        // clearing it takes a shorter good-evidence window.
        private const val UNSTABLE_DEBOUNCE_NANOS = 700_000_000L
        private const val STABLE_DEBOUNCE_NANOS = 400_000_000L
        private const val DEBUG_LOG_INTERVAL_NANOS = 300_000_000L

        /** Latest debug snapshot, published by [observe] only in debug builds (null in
         *  release). */
        @Volatile
        var debugSnapshot: QiblaDebugSnapshot? = null
            private set

        /**
         * Uses only the first three components and sums in double precision.
         */
        private fun norm(v: FloatArray) = kotlin.math.sqrt(v.take(3).sumOf { it * it.toDouble() })
        fun plausibleSamples(g: FloatArray, m: FloatArray): Boolean {
            if (g.size < 3 || m.size < 3) return false
            val ga = norm(g)
            // Sane gravity/magnet magnitudes (loose — 3-axis can exceed 1 g).
            return ga in 7.0..12.5 && norm(m) in 20.0..80.0
        }

        /** Guard for the display-aware remap. Accepts only a 9-entry matrix whose entries
         *  are all finite and where `matrix[1]²+matrix[4]² ≥ 0.25`. Returns `false` so the
         *  caller falls back to a bearing-only state ("Hold phone flat"). */
        fun usableDisplayTop(matrix: FloatArray): Boolean {
            if (matrix.size != 9) return false
            if (!matrix.all { it.isFinite() }) return false
            // Worked example: entries 0.3 and 0.3 give 0.18 and are rejected; 0.5 and 0 give
            // exactly 0.25 and are accepted.
            return matrix[1] * matrix[1] + matrix[4] * matrix[4] >= 0.25f
        }

        /** The (worldAxis, deviceAxis) pair fed to `SensorManager.remapCoordinateSystem`
         *  for each [Surface rotation][android.view.Display.getRotation]. Note
         *  `Surface.ROTATION_180` inverts both axes, and `ROTATION_90` and `ROTATION_270`
         *  use different pairs. */
        fun axes(rotation: Int): Pair<Int, Int> = when (rotation) {
            // Any value outside the four rotations reaches `error()` and throws
            // `IllegalStateException` from inside the sensor callback.
            Surface.ROTATION_0 -> SensorManager.AXIS_X to SensorManager.AXIS_Y
            Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else -> error("Unknown display rotation")
        }
    }
}
