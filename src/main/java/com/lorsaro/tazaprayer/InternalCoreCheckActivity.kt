/*
 * Builds a view-only check screen that drives a QiblaLocationController and the shared prayerGraph
 * timetable, and prints their state as text. onCreate creates the controller first, builds the
 * buttons and fields, and then, while the activity is resumed, collects the location and qibla
 * flows and polls the timetable snapshot once a second. The buttons send automatic or manual
 * location requests to the controller. Timetable choices all go through confirm, which calls
 * confirmSelection only after the user accepts the dialog. onResume, onPause and onDestroy hand
 * the controller's enter, leave and close calls to the activity lifecycle.
 */
package com.lorsaro.tazaprayer

import android.Manifest
import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.lorsaro.tazaprayer.core.data.JapanLocationOrigin
import com.lorsaro.tazaprayer.core.data.JapanSelection
import com.lorsaro.tazaprayer.core.data.TimetableRegions
import com.lorsaro.tazaprayer.core.engine.QiblaMath
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.QiblaState
import com.lorsaro.tazaprayer.platform.location.LocationCopy
import com.lorsaro.tazaprayer.platform.location.LocationStatus
import com.lorsaro.tazaprayer.platform.location.QiblaLocationController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Internal functional check screen for location, qibla and timetable selection.
 */
class InternalCoreCheckActivity : ComponentActivity() {
    /**
     * Assigned in onCreate. The permission callback and the resume, pause and destroy hooks all
     * read it, and each of them can only run after onCreate.
     */
    lateinit var locationController: QiblaLocationController
        private set
    /**
     * This holds the most recently shown confirmation dialog. Each confirm call replaces it
     * without dismissing the previous one; onDestroy dismisses it so its window dies with the activity.
     */
    var lastConfirmation: AlertDialog? = null
        private set

    /**
     * A field initializer registers the launcher before the activity is started, as
     * registerForActivityResult requires. The grant map in the result is ignored; the controller
     * only gets the rationale flag for coarse location.
     */
    private val permission: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            locationController.permissionResult(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        locationController = QiblaLocationController(this, lifecycleScope)
        val status = TextView(this).apply { tag = "location_status" }
        val qibla = TextView(this).apply { tag = "qibla_status" }
        val times = TextView(this).apply { tag = "timetable_status" }
        // The flow reference is captured once and shared by the status collector, the settings
        // button and the Japan device button.
        val location = locationController.location
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            addView(TextView(context).apply {
                tag = "internal_label"
                text = "INTERNAL FUNCTIONAL CHECK — NOT APPROVED DESIGN / SEMAKAN DALAMAN"
            })
            addView(status)
            addView(qibla)
            addView(times)
            addView(Button(this@InternalCoreCheckActivity).apply {
                tag = "use_location"
                text = "Gunakan lokasi / Use location"
                setOnClickListener {
                    locationController.useAutomatic(
                        shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION),
                    )
                    // This reads the state right after useAutomatic returns, so the dialog opens
                    // only if that call itself set REQUEST_PERMISSION. permissionRequestLaunched
                    // is called before launch, so the controller is told about the request before
                    // any result can arrive.
                    if (locationController.location.value.status == LocationStatus.REQUEST_PERMISSION) {
                        locationController.permissionRequestLaunched()
                        // Both coarse and fine location are requested. The rationale checks
                        // elsewhere look at coarse location only.
                        permission.launch(arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                        ))
                    }
                }
            })
            addView(Button(this@InternalCoreCheckActivity).apply {
                tag = "location_settings"
                text = "Tetapan lokasi/kebenaran / Location/permission settings"
                setOnClickListener {
                    startActivity(locationController.settingsIntent(
                        location.value.status == LocationStatus.SERVICES_OFF,
                    ))
                }
            })
            addView(TextView(this@InternalCoreCheckActivity).apply {
                tag = "manual_help"
                text = "Darjah perpuluhan: latitud −90 hingga 90, longitud −180 hingga 180. " +
                    "Contoh Tokyo: 35.6762, 139.6503; Sydney: −33.8688, 151.2093. " +
                    "Masukkan lokasi fizikal anda.\n" +
                    "Decimal degrees: latitude −90 to 90, longitude −180 to 180. Examples " +
                    "Tokyo: 35.6762, 139.6503; Sydney: −33.8688, 151.2093. Enter your " +
                    "physical location."
            })
            val latitude = EditText(this@InternalCoreCheckActivity).apply {
                tag = "latitude"
                hint = "Latitude"
                setSingleLine()
                // A null manual location leaves the field empty through orEmpty, and the same
                // holds for longitude below.
                setText(locationController.manualLocation?.latitude?.toString().orEmpty())
            }
            addView(latitude)
            val longitude = EditText(this@InternalCoreCheckActivity).apply {
                tag = "longitude"
                hint = "Longitude"
                setSingleLine()
                setText(locationController.manualLocation?.longitude?.toString().orEmpty())
            }
            addView(longitude)
            addView(Button(this@InternalCoreCheckActivity).apply {
                tag = "use_manual"
                text = "Gunakan koordinat / Use coordinates"
                setOnClickListener {
                    // A false return means the input was rejected. The text written here stays
                    // only until the location collector receives its next emission.
                    if (!locationController.submitManual(
                            latitude.text.toString(),
                            longitude.text.toString(),
                        )) status.text = LocationCopy.message(LocationStatus.INVALID_MANUAL, false)
                }
            })
            addView(Button(this@InternalCoreCheckActivity).apply {
                tag = "tokyo_reference"
                text = "Pilih Tokyo (rujukan bandar) / Tokyo city reference"
                setOnClickListener { confirm(JapanSelection.TOKYO.id) }
            })
            addView(Button(this@InternalCoreCheckActivity).apply {
                tag = "japan_device"
                text = "Pilih Jepun dari lokasi peranti / Japan device snapshot"
                setOnClickListener {
                    val candidate = location.value.fix?.let {
                        // A missing fix and an exception from japanCandidate both end as null, so
                        // either case shows the same prompt.
                        runCatching { prayerGraph.timetable.japanCandidate(it) }.getOrNull()
                    }
                    if (candidate == null) status.text =
                        "Dapatkan lokasi Jepun yang sah dahulu / " +
                            "Get a valid Japan device location first"
                    else confirm(candidate.id)
                }
            })
            addView(Button(this@InternalCoreCheckActivity).apply {
                tag = "japan_manual"
                text = "Pilih Jepun dari koordinat manual / " +
                    "Japan manual coordinates"
                setOnClickListener {
                    val candidate = runCatching {
                        JapanSelection(
                            latitude.text.toString().toDouble(),
                            longitude.text.toString().toDouble(),
                            JapanLocationOrigin.MANUAL_COORDINATES,
                        )
                    }.getOrNull()
                    if (candidate == null) status.text =
                        LocationCopy.message(LocationStatus.INVALID_MANUAL, false)
                    else confirm(candidate.id)
                }
            })
            addView(Button(this@InternalCoreCheckActivity).apply {
                tag = "malaysia"
                text = "Malaysia WLY01 (official source gated)"
                // The ID does not start with "JP:", so confirm appends the JAKIM note instead of
                // the calculation notes.
                setOnClickListener { confirm("WLY01") }
            })
            addView(Button(this@InternalCoreCheckActivity).apply {
                tag = "back"
                text = "Kembali / Back"
                setOnClickListener { finish() }
            })
        }
        setContentView(ScrollView(this).apply { addView(body) })
        lifecycleScope.launch {
            // The three child coroutines start each time the activity reaches RESUMED and are
            // cancelled when it drops below RESUMED, so no text is updated while the activity is
            // paused.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    // Each emission shows the status message in both of LocationCopy's forms, then
                    // either the fix details or, when there is no fix, the controller's mode.
                    location.collect { r ->
                        status.text = "${LocationCopy.message(r.status, false)}\n" +
                            LocationCopy.message(r.status, true) +
                            (r.fix?.let {
                                "\nDEVICE ${it.location.latitude}, ${it.location.longitude}; " +
                                    "accuracy ${it.accuracyMeters}m; approximate=${it.approximate}; " +
                                    "captured=${it.location.capturedAt}; " +
                                    "age-at-acquisition=${it.ageMillis}ms"
                            } ?: "\nmode=${locationController.mode}")
                    }
                }
                launch {
                    // Only Live has a heading, so the relative angle comes from
                    // QiblaMath.difference of bearing and heading. Any state type not listed is
                    // shown through its toString.
                    locationController.qibla.collect { s ->
                        qibla.text = when (s) {
                            is QiblaState.Live -> "True bearing " +
                                "${s.bearingTrueDegrees}°; true heading " +
                                "${s.headingTrueDegrees}°; relative " +
                                "${QiblaMath.difference(s.bearingTrueDegrees, s.headingTrueDegrees)}°"
                            is QiblaState.BearingOnly -> "Bearing ${s.bearingTrueDegrees}° " +
                                "(${s.location.origin}); ${s.reason}"
                            is QiblaState.CalibrationRequired -> "Bearing " +
                                "${s.bearingTrueDegrees}°; calibrate away from metal / " +
                                "kalibrasi jauh daripada logam"
                            else -> s.toString()
                        }
                    }
                }
                launch {
                    // This loop polls rather than collects. Cancellation by repeatOnLifecycle ends
                    // it either through isActive or by throwing from delay.
                    while (isActive) {
                        val snapshot = prayerGraph.timetable.snapshot()
                        times.text = snapshot?.let {
                            buildString {
                                append(TimetableRegions.description(
                                    it.selectionId,
                                    true,
                                )).append('\n')
                                // Today's times are unpacked only when the state is Ready.
                                // Otherwise the raw state is printed in place of the attribution,
                                // and no prayer lines follow.
                                val day = (it.today as? DataState.Ready<PrayerDay>)?.value
                                append(day?.source?.attribution ?: it.today.toString()).append('\n')
                                day?.prayerTimes?.forEach { (prayer, time) ->
                                    append("$prayer ${time.atZone(day.zoneTimeZone).toLocalTime()}").append('\n')
                                }
                                // When there is no next prayer or countdown, the null is printed
                                // as text.
                                append("Next ${it.next?.prayerId}; countdown ${it.countdown?.seconds}s")
                                    .append('\n')
                            }
                        } ?: "Pilih jadual / Select timetable"
                        // The delay makes this a one-second refresh for the countdown seconds.
                        delay(1000)
                    }
                }
            }
        }
    }

    private fun confirm(id: String) {
        // The if-expression is the whole right operand of the plus, so exactly one note follows
        // the description. An ID such as "JP:…" gets the calculation notes, and "WLY01" gets the
        // JAKIM line.
        val attribution = TimetableRegions.description(id, true) +
            if (id.startsWith("JP:")) "\n" +
                "Hasil pengiraan, bukan jadual rasmi Jepun atau masjid. " +
                "MWL: Subuh 18°, Isyak 17°; Asar Shafi (faktor bayang 1); " +
                "had malam sudut senja; Zohor MWL +1 minit, pelarasan lain " +
                "0; pembundaran minit terdekat. Semak dengan masjid tempatan.\n" +
                "Calculated, not an official Japanese or mosque timetable. " +
                "MWL: Fajr 18°, Isha 17°; Shafi Asr (shadow factor 1); " +
                "twilight-angle night limits; MWL Dhuhr +1 minute, other " +
                "offsets 0; nearest-minute rounding. Compare with your local " +
                "mosque." else "\n" + "JAKIM live path disabled pending " +
                    "current API/open-data scope."
        // Cancel has a null listener, so it only dismisses the dialog. Confirm starts a coroutine
        // rather than calling confirmSelection on the UI thread's click path.
        lastConfirmation = AlertDialog.Builder(this)
            .setTitle("Sahkan jadual / Confirm timetable")
            .setMessage(attribution)
            .setNegativeButton("Batal / Cancel", null)
            .setPositiveButton("Sahkan / Confirm") { _, _ ->
                lifecycleScope.launch {
                    // This runs in lifecycleScope, so it is cancelled if the activity is destroyed
                    // before the selection is saved. A refusal (no timetable could be fetched) is shown.
                    runCatching { prayerGraph.timetable.confirmSelection(id) }.onFailure {
                        // Cancellation is rethrown so the coroutine ends normally instead of
                        // showing a toast.
                        if (it is CancellationException) throw it
                        // When an exception carries no message, its class's simple name is shown
                        // instead.
                        Toast.makeText(this@InternalCoreCheckActivity, it.message ?: it.javaClass.simpleName, Toast.LENGTH_LONG).show()
                    }
                }
            }.show()
    }

    override fun onResume() {
        super.onResume()
        // The lambda is passed unevaluated, so the rotation is read whenever the controller calls
        // it. defaultDisplay is deprecated, which is why the warning is suppressed.
        locationController.enter({ @Suppress("DEPRECATION") windowManager.defaultDisplay.rotation },
            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    /**
     * The controller leaves before the framework's own pause handling runs.
     */
    override fun onPause() { locationController.leave(); super.onPause() }
    /**
     * The dialog is dismissed and the controller closed before super.onDestroy, while the activity
     * is still valid.
     */
    override fun onDestroy() { lastConfirmation?.dismiss(); locationController.close(); super.onDestroy() }
}
