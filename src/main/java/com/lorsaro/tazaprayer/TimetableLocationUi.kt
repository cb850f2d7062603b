/*
 * Lets the user fill the timetable from the device's current location, and shows the details of a
 * fix once one arrives. A click runs acquire, which checks permission, location services and the
 * resumed lifecycle state before starting a coroutine that asks AndroidForegroundLocation for a
 * fix under a mutex. Every outcome goes through publish into shared result and status state. An
 * effect on that status opens the permission dialog, and a lifecycle observer cancels work on
 * pause and retries on resume. Each new fix is passed to onCandidate.
 */
package com.lorsaro.tazaprayer

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.lorsaro.tazaprayer.core.designsystem.TazaAction
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.platform.location.AndroidForegroundLocation
import com.lorsaro.tazaprayer.platform.location.DeviceFix
import com.lorsaro.tazaprayer.platform.location.LocationResult
import com.lorsaro.tazaprayer.platform.location.LocationStatus
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Composable
fun TimetableDeviceLocation(
    activity: MainActivity,
    language: UiLanguage,
    enabled: Boolean = true,
    onCandidate: (DeviceFix) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val source = remember { AndroidForegroundLocation(activity) }
    // True once the permission dialog has been launched; acquire passes it to source.access to
    // tell a first request from a later denial.
    val requested = rememberSaveable { mutableStateOf(false) }
    // Set by the first acquire call, so ON_RESUME retries happen only after the user has asked for
    // a location.
    val actionRequested = rememberSaveable { mutableStateOf(false) }
    // Marks work that ON_RESUME must restart, such as a pause during acquisition or a return from
    // the settings screen.
    val recovering = rememberSaveable { mutableStateOf(false) }
    val statusState = rememberSaveable { mutableStateOf(LocationStatus.IDLE) }
    // Only the status is saveable, so after recreation the result is rebuilt without a fix; a
    // READY status with a null fix then makes ON_RESUME acquire again.
    val resultState = remember { mutableStateOf(LocationResult(statusState.value)) }
    val jobState = remember { mutableStateOf<Job?>(null) }
    val acquisitionLock = remember { Mutex() }
    // Writes both states together so the saved status never drifts from the live result.
    fun publish(value: LocationResult) {
        resultState.value = value
        statusState.value = value.status
    }
    fun acquire(allowPermissionPrompt: Boolean = true) {
        actionRequested.value = true
        // Cancels any earlier acquisition so only the newest job can publish.
        jobState.value?.cancel()
        val access = source.access(requested.value, activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION))
        if (!access.granted) {
            // With the prompt allowed and no earlier request, this gives REQUEST_PERMISSION. With
            // the prompt disallowed and canAskAgain true, it gives DENIED. With canAskAgain false
            // after an earlier request, it gives SETTINGS_REQUIRED.
            publish(LocationResult(if (allowPermissionPrompt && (!requested.value || access.canAskAgain)) LocationStatus.REQUEST_PERMISSION else if (access.canAskAgain) LocationStatus.DENIED else LocationStatus.SETTINGS_REQUIRED))
            return
        }
        if (!source.servicesEnabled()) {
            publish(LocationResult(LocationStatus.SERVICES_OFF))
            return
        }
        // Outside RESUMED nothing starts; the flag leaves the retry to the ON_RESUME observer.
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            recovering.value = true
            return
        }
        recovering.value = false
        publish(LocationResult(LocationStatus.ACQUIRING))
        jobState.value = scope.launch {
            val value = try {
                // The mutex makes sure a cancelled job that is still inside source.acquire does
                // not overlap a new one.
                acquisitionLock.withLock { source.acquire() }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled job ends quietly instead of publishing
                // UNAVAILABLE.
                throw e
            } catch (e: Exception) {
                LocationResult(LocationStatus.UNAVAILABLE)
            }
            // A job cancelled after source.acquire returned must not overwrite a newer result.
            ensureActive()
            publish(value)
        }
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        recovering.value = false
        // Coarse permission alone counts as a grant. If the activity is not resumed, the status
        // goes to IDLE and ON_RESUME acquires later; allowPermissionPrompt is false so the dialog
        // is not reopened.
        if (grants.values.any { it }) if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) acquire(allowPermissionPrompt = false) else {
            publish(
                LocationResult(LocationStatus.IDLE)
            )
            recovering.value = true
        } else publish(LocationResult(if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationStatus.DENIED
        } else {
            LocationStatus.SETTINGS_REQUIRED
        }))
    }
    // Keyed on the status, so the dialog opens each time the status becomes REQUEST_PERMISSION,
    // and requested is set before it is launched.
    LaunchedEffect(resultState.value.status) {
        if (resultState.value.status == LocationStatus.REQUEST_PERMISSION) {
            requested.value = true
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
        }
    }
    DisposableEffect(Unit) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                jobState.value?.cancel()
                // An acquisition cut short by pause is reset to IDLE and flagged so resume
                // restarts it.
                if (resultState.value.status == LocationStatus.ACQUIRING) {
                    recovering.value = true
                    publish(LocationResult(LocationStatus.IDLE))
                }
            }
            // While the status is REQUEST_PERMISSION the dialog is still pending, so resume leaves
            // it alone.
            if (event == Lifecycle.Event.ON_RESUME && actionRequested.value && resultState.value.status != LocationStatus.REQUEST_PERMISSION) {
                val terminalFailure = statusState.value in setOf(LocationStatus.SERVICES_OFF, LocationStatus.DENIED, LocationStatus.SETTINGS_REQUIRED, LocationStatus.TIMEOUT, LocationStatus.UNAVAILABLE, LocationStatus.STALE)
                val fix = resultState.value.fix
                // A held fix is only usable while access and services are on and it is at most 120 s old.
                val brokenReady = fix?.let {
                    // For example, a fix taken 130 s ago gives 130,000,000,000 ns, which is
                    // outside the range and so counts as broken; a negative age also fails.
                    val ageNanos = SystemClock.elapsedRealtimeNanos() - it.elapsedNanos
                    !(source.access(requested.value, false).granted &&
                        source.servicesEnabled() &&
                        ageNanos in 0L..120_000_000_000L)
                } ?: false
                // Resume reacquires after recovery, a failure, an unusable fix, an interrupted
                // acquisition or a READY status that lost its fix, all without prompting.
                if (recovering.value || terminalFailure || brokenReady || statusState.value == LocationStatus.ACQUIRING || (statusState.value == LocationStatus.READY && fix == null)) {
                    recovering.value = false
                    acquire(allowPermissionPrompt = false)
                }
            }
        }
        activity.lifecycle.addObserver(observer)
        // Leaving the composition detaches the observer and stops any running acquisition.
        onDispose {
            activity.lifecycle.removeObserver(observer)
            jobState.value?.cancel()
        }
    }
    val status = resultState.value.status
    // A click calls acquire with prompting allowed, and the button stays disabled while a fix is
    // being acquired.
    TazaAction(language.copy("Gunakan lokasi semasa", "Use current location"), "japan_device", enabled && status != LocationStatus.ACQUIRING, onClick = ::acquire)
    if (status != LocationStatus.IDLE && status != LocationStatus.READY) Text(
        when (status) {
            LocationStatus.ACQUIRING -> language.copy("Mendapatkan lokasi…", "Finding location…")
            LocationStatus.SERVICES_OFF -> language.copy("Hidupkan lokasi telefon, kemudian cuba semula.", "Turn on phone location, then retry.")
            LocationStatus.REQUEST_PERMISSION -> language.copy("Benarkan lokasi untuk meneruskan.", "Allow location to continue.")
            LocationStatus.DENIED, LocationStatus.SETTINGS_REQUIRED -> language.copy("Akses lokasi belum dibenarkan. Cuba semula atau pilih lokasi.", "Location access is off. Retry or choose a location.")
            else -> language.copy("Lokasi belum tersedia. Cuba semula atau pilih lokasi.", "Location unavailable. Retry or choose a location.")
        },
        Modifier.testTag("japan_location_status"),
    )
    if (status == LocationStatus.SETTINGS_REQUIRED || status == LocationStatus.SERVICES_OFF) TextButton(
        {
            // Flagged so that returning from settings triggers a retry on resume.
            recovering.value = true
            // SERVICES_OFF opens the system location settings; SETTINGS_REQUIRED opens this app's
            // details page.
            activity.startActivity(
                if (resultState.value.status == LocationStatus.SERVICES_OFF) Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) else Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.packageName),
                ),
            )
        },
        Modifier.testTag("japan_location_settings"),
    ) { Text(language.copy("Buka Tetapan Android", "Open Android settings")) }
    // Lets the effect below call the latest callback without restarting when the lambda changes.
    val currentCandidate = rememberUpdatedState(onCandidate)
    // Runs once for each distinct fix and skips null.
    LaunchedEffect(resultState.value.fix) { resultState.value.fix?.let(currentCandidate.value) }
}

@Composable
fun LocationFixDetails(fix: DeviceFix, language: UiLanguage) {
    // Reset to 0 whenever a different fix is passed.
    val age = remember(fix) { mutableLongStateOf(0L) }
    LaunchedEffect(fix) {
        while (isActive) {
            // Whole seconds, rounded down and never below zero: 2.9 s of elapsed nanoseconds shows
            // as 2.
            age.longValue = ((SystemClock.elapsedRealtimeNanos() - fix.elapsedNanos) / 1_000_000_000L).coerceAtLeast(0L)
            delay(1_000)
        }
    }
    // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
    Text(String.format(Locale.ROOT, "%.5f, %.5f", fix.location.latitude, fix.location.longitude))
    Text(language.copy("Lokasi peranti · umur ${age.longValue}s · ketepatan ±${fix.accuracyMeters.toInt()} m", "Device location · age ${age.longValue}s · accuracy ±${fix.accuracyMeters.toInt()} m"))
    if (fix.approximate) Text(language.copy("Lokasi anggaran; semak had ketepatan.", "Approximate location; consider the accuracy limit."))
    // Uses the same 120-second limit that ON_RESUME applies to a held fix.
    if (age.longValue > 120) Text(language.copy("Lokasi telah lama. Dapatkan lokasi semula sebelum pengesahan.", "Location is stale. Acquire again before confirmation."))
}
