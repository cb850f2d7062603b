/*
 * Tracks the user's position for the Qibla screen, either from the device's location or from typed
 * coordinates, and publishes it as two StateFlows: a location status and a compass state. enter
 * and leave mark when the screen is visible. enter chooses a path from the saved mode, a pending
 * recovery flag and any earlier fix; leave cancels all work and leaves a paused bearing.
 * useAutomatic runs the device path: it checks permission and services, then either shows a fresh,
 * accurate cached fix and refines it, or starts an acquisition. Every mode or lifecycle change
 * bumps a generation counter, so coroutines that finish late can see they are outdated and drop
 * their results. The mode, manual coordinates, the asked-before flag and the recovery flag are
 * kept in preferences so they survive a restart.
 */
package com.lorsaro.tazaprayer.platform.location

import android.content.Context
import android.content.Intent
import android.hardware.GeomagneticField
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings

import com.lorsaro.tazaprayer.core.engine.QiblaMath
import com.lorsaro.tazaprayer.core.model.LocationOrigin
import com.lorsaro.tazaprayer.core.model.QiblaLocation
import com.lorsaro.tazaprayer.core.model.QiblaState
import com.lorsaro.tazaprayer.platform.sensors.QiblaSensor

import java.util.concurrent.CancellationException

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * source does the main acquisition and refineSource the background refinement with a shorter
 * timeout; sensor turns a location and a rotation provider into a stream of compass states.
 */
class QiblaLocationController(
    context: Context,
    private val scope: CoroutineScope,
    private val source: ForegroundLocationSource = AndroidForegroundLocation(context, preferFresh = true),
    private val refineSource: ForegroundLocationSource = AndroidForegroundLocation(context, timeoutMillis = REFINE_TIMEOUT_MILLIS, preferFresh = true),
    private val sensor: (QiblaLocation, () -> Int) -> Flow<QiblaState> = QiblaSensor(context)::observe,
) {
    private val preferences = context.getSharedPreferences("qibla_location_v1", Context.MODE_PRIVATE)
    private val packageName = context.packageName
    private val _location = MutableStateFlow(LocationResult(LocationStatus.IDLE))
    val location: StateFlow<LocationResult> = _location.asStateFlow()
    private val _qibla = MutableStateFlow<QiblaState>(QiblaState.LocationRequired)
    val qibla: StateFlow<QiblaState> = _qibla.asStateFlow()
    /**
     * Only a stored MANUAL name gives manual mode; a missing or unknown value falls back to
     * DEVICE.
     */
    var mode: LocationMode = if (preferences.getString(KEY_MODE, null) == LocationMode.MANUAL.name) LocationMode.MANUAL else LocationMode.DEVICE; private set
    /**
     * Read once at construction; it is null when either coordinate is missing or unparsable, or
     * when QiblaMath.bearing rejects it.
     */
    var manualLocation: QiblaLocation? = readManual(); private set
    /**
     * Set before the app hands off to the permission dialog or system settings, so that the next
     * enter re-runs the device path instead of reusing old state.
     */
    private var pendingRecovery = preferences.getBoolean(KEY_RECOVERY, false)
    /**
     * True between enter and leave; coroutines check it before they publish, and observe starts
     * the compass only while it is true.
     */
    private var active = false
    /**
     * Coroutines capture this value when they launch and discard their result if it has changed by
     * the time they finish.
     */
    private var generation = 0L
    private var rotation: () -> Int = { 0 }
    private var acquisition: Job? = null
    private var heading: Job? = null
    private var expiry: Job? = null
    private var refine: Job? = null
    /**
     * Serializes the main acquisition and the refine acquisition, so a refine waits for any
     * acquisition still running.
     */
    private val acquisitionLock = Mutex()

    val requestedBefore get() = preferences.getBoolean(KEY_REQUESTED, false)

    /**
     * Checks run in priority order: pending recovery, then manual mode, then a fix kept from an
     * earlier visit, then re-probing a failed status. A state such as REQUEST_PERMISSION with no
     * fix matches no branch and is left unchanged.
     */
    fun enter(rotation: () -> Int, canAskAgain: Boolean = false) {
        this.rotation = rotation; active = true
        // Recovery takes priority over manual mode, because useAutomatic switches the mode back to
        // DEVICE.
        if (pendingRecovery) { setRecovery(false); useAutomatic(canAskAgain); return }
        if (mode == LocationMode.MANUAL) { manualLocation?.let(::showManual); return }
        // Only device results carry a fix; a manual READY result has none, so it never reaches the
        // cached branches.
        val cached = _location.value.fix
        val access = source.access(requestedBefore, canAskAgain)
        when {
            !access.granted && cached != null -> clear(LocationStatus.DENIED)
            cached != null && !source.servicesEnabled() -> clear(LocationStatus.SERVICES_OFF)
            cached != null && !fresh(cached) -> useAutomatic(canAskAgain)
            cached != null -> showDevice(cached)
            // A previous failure is re-probed against the current permission and services state.
            _location.value.status in setOf(LocationStatus.SERVICES_OFF, LocationStatus.DENIED, LocationStatus.SETTINGS_REQUIRED, LocationStatus.TIMEOUT, LocationStatus.UNAVAILABLE, LocationStatus.STALE) -> {
                val current = source.access(requestedBefore, canAskAgain)
                when {
                    // Example: after a TIMEOUT, permission is now revoked and the system will not
                    // prompt again, so the status becomes SETTINGS_REQUIRED. A status that was
                    // already DENIED stays DENIED.
                    !current.granted -> clear(if (_location.value.status == LocationStatus.DENIED || current.canAskAgain) LocationStatus.DENIED else LocationStatus.SETTINGS_REQUIRED)
                    !source.servicesEnabled() -> clear(LocationStatus.SERVICES_OFF)
                    else -> useAutomatic(canAskAgain)
                }
            }
            // A first entry with access and services available starts acquisition.
            _location.value.status == LocationStatus.IDLE && source.access(requestedBefore, canAskAgain).granted && source.servicesEnabled() -> useAutomatic(canAskAgain)
        }
    }
    fun leave() {
        active = false; generation++; acquisition?.cancel(); heading?.cancel(); expiry?.cancel(); refine?.cancel()
        // Turning ACQUIRING into IDLE lets the IDLE branch in the next enter restart acquisition.
        if (_location.value.status == LocationStatus.ACQUIRING) clear(LocationStatus.IDLE)
        val loc = if (mode == LocationMode.MANUAL) manualLocation else _location.value.fix?.location
        // Keeps a static bearing with no heading for the last known position, so the screen still
        // shows a direction.
        if (loc != null) _qibla.value = QiblaState.BearingOnly(QiblaMath.bearing(loc.latitude, loc.longitude), loc, "Compass paused / Kompas dijeda")
    }
    fun close() = leave()
    /**
     * The in-memory flag changes at once; the preference write with apply is asynchronous.
     */
    private fun setRecovery(value: Boolean) { pendingRecovery = value; preferences.edit().putBoolean(KEY_RECOVERY, value).apply() }

    /**
     * Resets to device mode and saves that choice before checking anything, so manual mode is
     * dropped even when permission turns out to be missing.
     */
    fun useAutomatic(canAskAgain: Boolean) {
        setRecovery(false); generation++; acquisition?.cancel(); heading?.cancel(); expiry?.cancel(); refine?.cancel(); mode = LocationMode.DEVICE; preferences.edit().putString(KEY_MODE, LocationMode.DEVICE.name).apply()
        clear(LocationStatus.IDLE)
        val access = source.access(requestedBefore, canAskAgain)
        // SETTINGS_REQUIRED means permission was asked for before and the system will no longer
        // prompt; otherwise the UI is told to request it.
        if (!access.granted) { clear(if (access.requestedBefore && !access.canAskAgain) LocationStatus.SETTINGS_REQUIRED else LocationStatus.REQUEST_PERMISSION); return }
        if (!source.servicesEnabled()) { clear(LocationStatus.SERVICES_OFF); return }
        // While inactive, the status is left IDLE, so the next enter starts the acquisition
        // itself.
        if (!active) return
        val captured = generation
        // Example: a fix with 800 m accuracy taken 30 s ago is shown at once; a fix with 1500 m
        // accuracy, or one 130 s old, goes through a full acquisition.
        val cached = source.peekCached()?.takeIf { it.accuracyMeters <= FAST_PATH_ACCURACY_METERS && fresh(it) }
        if (cached != null) {
            showDevice(cached)
            // Refine without blocking; a failed refine keeps the cached result with no error
            // flash. Only a fix that moves the bearing or declination by more than
            // REFINE_THRESHOLD_DEGREES replaces the shown position.
            refine = scope.launch { refineInBackground(cached, captured) }
            return
        }
        clear(LocationStatus.ACQUIRING)
        acquisition = scope.launch {
            // Cancellation is rethrown so that cancelling the job still stops it; any other
            // failure becomes UNAVAILABLE.
            val result = try { acquisitionLock.withLock { source.acquire() } } catch (e: CancellationException) { throw e } catch (e: Exception) { LocationResult(LocationStatus.UNAVAILABLE) }
            val fix = result.fix
            // Drops the result if the screen was left, a newer request started, or the user
            // switched to manual coordinates.
            if (!active || captured != generation || mode != LocationMode.DEVICE) return@launch
            _location.value = result
            // A READY fix that is already past the TTL is reported as STALE; any other status is
            // passed through unchanged.
            if (result.status == LocationStatus.READY && fix != null && fresh(fix)) showDevice(fix)
            else clear(if (result.status == LocationStatus.READY) LocationStatus.STALE else result.status)
        }
    }

    private suspend fun refineInBackground(shown: DeviceFix, captured: Long) {
        val result = try { acquisitionLock.withLock { refineSource.acquire() } }
            catch (e: CancellationException) { throw e } catch (e: Exception) { LocationResult(LocationStatus.UNAVAILABLE) }
        if (!active || captured != generation || mode != LocationMode.DEVICE) return
        // Any non-READY or stale result ends the refinement quietly, so the cached fix stays on
        // screen.
        val better = result.fix?.takeIf { result.status == LocationStatus.READY && fresh(it) } ?: return
        val oldBearing = QiblaMath.bearing(shown.location.latitude, shown.location.longitude)
        val newBearing = QiblaMath.bearing(better.location.latitude, better.location.longitude)
        val now = System.currentTimeMillis()
        // Declination is taken at sea level for the current time, using the same moment for both
        // positions so only the position differs.
        fun declination(latitude: Double, longitude: Double) =
            GeomagneticField(
                latitude.toFloat(),
                longitude.toFloat(),
                0f,
                now,
            ).declination
        val oldDeclination = declination(shown.location.latitude, shown.location.longitude)
        val newDeclination = declination(better.location.latitude, better.location.longitude)
        val change = abs(QiblaMath.difference(newBearing, oldBearing))
        val declinationChange = abs(QiblaMath.difference(newDeclination.toDouble(), oldDeclination.toDouble()))
        // Example: if the bearing moves 0.3° and the declination 0.1°, the shown fix is kept; a
        // bearing change of 0.7° replaces it and restarts the compass and the expiry loop through
        // showDevice.
        if (change > REFINE_THRESHOLD_DEGREES || declinationChange > REFINE_THRESHOLD_DEGREES) {
            _location.value = LocationResult(LocationStatus.READY, better)
            showDevice(better)
        }
    }

    /**
     * Records that a request was made, which later separates a first prompt from a permanent
     * denial, and sets recovery for the return to the screen.
     */
    fun permissionRequestLaunched() { preferences.edit().putBoolean(KEY_REQUESTED, true).apply(); setRecovery(true) }
    fun permissionResult(canAskAgain: Boolean) {
        // Access is checked with requestedBefore set to true, because a request has just
        // completed.
        if (!source.access(true, canAskAgain).granted) { setRecovery(false); clear(if (canAskAgain) LocationStatus.DENIED else LocationStatus.SETTINGS_REQUIRED); return }
        // If the screen is not active, recovery is kept so the next enter runs useAutomatic.
        if (!active) { setRecovery(true); return }
        setRecovery(false); useAutomatic(canAskAgain)
    }

    /**
     * Sets recovery so that returning from settings re-runs the device path; when locationServices
     * is false, the intent opens this app's details page.
     */
    fun settingsIntent(locationServices: Boolean): Intent {
        setRecovery(true)
        return if (locationServices) Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
               else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
    }

    /**
     * Returns false and changes nothing when a coordinate fails to parse or QiblaMath.bearing
     * throws. The Unicode minus sign is accepted, so "−6.2" parses as -6.2.
     */
    fun submitManual(latitude: String, longitude: String): Boolean {
        val lat = latitude.trim().replace('−', '-').toDoubleOrNull()
        val lon = longitude.trim().replace('−', '-').toDoubleOrNull()
        if (lat == null || lon == null || runCatching { QiblaMath.bearing(lat, lon) }.isFailure) return false
        // Bumps the generation and stops all device work so a late device result cannot overwrite
        // the manual position.
        generation++; setRecovery(false); acquisition?.cancel(); heading?.cancel(); expiry?.cancel(); refine?.cancel()
        mode = LocationMode.MANUAL
        val location = QiblaLocation(lat, lon, LocationOrigin.MANUAL_COORDINATES, null)
        manualLocation = location
        preferences.edit().putString(KEY_MODE, LocationMode.MANUAL.name).putString(KEY_MANUAL_LAT, lat.toString()).putString(KEY_MANUAL_LON, lon.toString()).apply()
        showManual(location)
        return true
    }

    private fun readManual(): QiblaLocation? {
        val lat = preferences.getString(KEY_MANUAL_LAT, null)?.toDoubleOrNull() ?: return null
        val lon = preferences.getString(KEY_MANUAL_LON, null)?.toDoubleOrNull() ?: return null
        return if (runCatching { QiblaMath.bearing(lat, lon) }.isSuccess) QiblaLocation(lat, lon, LocationOrigin.MANUAL_COORDINATES, null) else null
    }
    /**
     * A fix counts as fresh only if its age on the boot clock is between 0 and 120 s; a fix 121 s
     * old, or with a negative age, is not fresh.
     */
    private fun fresh(fix: DeviceFix) = (SystemClock.elapsedRealtimeNanos() - fix.elapsedNanos) in 0..FIX_TTL_NANOS
    /**
     * Maps each status to a compass state; every status without its own case becomes Unavailable
     * with a message from LocationCopy.
     */
    private fun clear(status: LocationStatus) {
        _location.value = LocationResult(status)
        _qibla.value = when (status) {
            LocationStatus.ACQUIRING -> QiblaState.Loading
            LocationStatus.DENIED, LocationStatus.SETTINGS_REQUIRED -> QiblaState.PermissionDenied
            LocationStatus.IDLE, LocationStatus.REQUEST_PERMISSION -> QiblaState.LocationRequired
            else -> QiblaState.Unavailable(LocationCopy.message(status, false))
        }
    }
    /**
     * A manual result is READY without a fix, so no expiry loop watches it.
     */
    private fun showManual(location: QiblaLocation) { _location.value = LocationResult(LocationStatus.READY); observe(location) }
    /**
     * Publishes the fix, starts the compass and replaces any earlier expiry loop with one that
     * checks once a second.
     */
    private fun showDevice(fix: DeviceFix) {
        _location.value = LocationResult(LocationStatus.READY, fix); observe(fix.location)
        expiry?.cancel(); expiry = scope.launch { while (isActive && active) {
            delay(1_000)
            val failure = when {
                // Permission is checked with canAskAgain set to false, because no prompt is shown
                // from this loop.
                !source.access(requestedBefore, false).granted -> LocationStatus.DENIED
                !source.servicesEnabled() -> LocationStatus.SERVICES_OFF
                !fresh(fix) -> LocationStatus.STALE
                else -> null
            }
            if (failure == null) continue
            // A stale fix is re-acquired; lost permission or services clears the state.
            heading?.cancel(); if (failure == LocationStatus.STALE) useAutomatic(false) else clear(failure); return@launch
        } }
    }
    private fun observe(location: QiblaLocation) {
        // The bearing alone is shown at once and stays until the sensor sends its first state.
        heading?.cancel(); _qibla.value = QiblaState.BearingOnly(QiblaMath.bearing(location.latitude, location.longitude), location, "Waiting for compass / Menunggu kompas")
        if (active) heading = scope.launch { sensor(location, rotation).collect { _qibla.value = it } }
    }
    companion object {
        private const val KEY_REQUESTED = "requested"
        private const val KEY_MODE = "mode"
        private const val KEY_MANUAL_LAT = "latitude"
        private const val KEY_MANUAL_LON = "longitude"
        private const val KEY_RECOVERY = "recovery"
        // Maximum age of a device fix before it counts as stale.
        private const val FIX_TTL_NANOS = 120_000_000_000L
        // A cached fix at least this accurate is shown immediately and then refined in the background.
        const val FAST_PATH_ACCURACY_METERS = 1_000f
        // A refined fix replaces the shown one only when bearing or declination moves by more than this.
        const val REFINE_THRESHOLD_DEGREES = 0.5
        /**
         * Acquisition timeout passed to the default refineSource.
         */
        const val REFINE_TIMEOUT_MILLIS = 5_000L
    }
}
