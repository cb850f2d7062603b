/*
 * Draws the More tab and its pages, chosen by navigation.page: a menu, the Qibla compass, a tasbih
 * counter, information with azan credits and licences, and debug-build tools. The Qibla page ties
 * a QiblaLocationController to the activity lifecycle, entering on resume and leaving on pause,
 * collects its location and Qibla flows into the screen, and feeds live alignment to a detector
 * that triggers feedback. The tasbih page reads its count, target and completion days from the
 * tasbih preferences for the date fixed when the page opened, and changes them through suspend
 * helpers. Diagnostics builds Qibla and azan reports and writes them to files on Dispatchers.IO.
 */
package com.lorsaro.tazaprayer

import android.Manifest
import android.content.Intent
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.lorsaro.tazaprayer.core.data.TasbihState
import com.lorsaro.tazaprayer.core.designsystem.LiveQiblaDial
import com.lorsaro.tazaprayer.core.designsystem.QiblaArtwork
import com.lorsaro.tazaprayer.core.designsystem.QiblaDial
import com.lorsaro.tazaprayer.core.designsystem.StatusNotice
import com.lorsaro.tazaprayer.core.designsystem.TazaAction
import com.lorsaro.tazaprayer.core.designsystem.TazaCard
import com.lorsaro.tazaprayer.core.designsystem.TazaPage
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.core.engine.QiblaMath
import com.lorsaro.tazaprayer.core.model.QiblaState
import com.lorsaro.tazaprayer.feature.info.InfoLink
import com.lorsaro.tazaprayer.feature.info.InfoLinks
import com.lorsaro.tazaprayer.feature.info.InformationHubContent
import com.lorsaro.tazaprayer.feature.info.infoLinkTitle
import com.lorsaro.tazaprayer.platform.location.LocationCopy
import com.lorsaro.tazaprayer.platform.location.LocationStatus
import com.lorsaro.tazaprayer.platform.location.QiblaLocationController
import com.lorsaro.tazaprayer.platform.sensors.QiblaAlignmentDetector
import com.lorsaro.tazaprayer.platform.sensors.QiblaFeedback
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun MoreTab(
    activity: MainActivity,
    language: UiLanguage,
    navigation: NavigationState,
    onNavigate: (NavigationState) -> Unit,
    snackbar: SnackbarHostState,
) {
    // Pushes a child page through AppBackNavigation, so back returns to the current page.
    val open = { child: String -> onNavigate(AppBackNavigation.open(navigation, child)) }
    when (navigation.page) {
        "qibla" -> QiblaPage(activity, language)
        "tasbih" -> TasbihPage(activity, language, snackbar)
        "info" -> TazaPage(language.copy("Maklumat", "Information")) {
            // The version line joins publicAppVersion with VERSION_CODE in brackets; info links
            // open through InfoLinks, and the licence link opens the local licences page.
            InformationHubContent(
                language,
                versionLabel = "${language.copy("Versi", "Version")} ${publicAppVersion()} (${BuildConfig.VERSION_CODE})",
                buildIdentity = "source 132d6702cfaa2c61bad4bc1cc38b3e70f0fd4847",
                onOpen = { link: InfoLink -> InfoLinks.opener(activity, link.url) },
                onLocalLicences = { open("licences") },
            )
            // Credits load again when the language changes; the card stays hidden until the text
            // arrives.
            val credits by produceState<String?>(null, language) { loadCredits(activity, language) }
            credits?.let {
                TazaCard(Modifier.testTag("info_credits")) {
                    Text(language.copy("Kredit rakaman azan", "Azan recording credits"), style = MaterialTheme.typography.titleSmall)
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        "licences" -> TazaPage(infoLinkTitle(InfoLink.LICENCES, language)) {
            // The licence text starts empty and is loaded once for this activity.
            val text by produceState("", activity) { loadLicenseText(activity) }
            Text(text, Modifier.testTag("licences_text"), style = MaterialTheme.typography.bodySmall)
        }
        "qibla_reference" -> QiblaReferenceTestHost(activity, language)
        "diagnostics" -> DiagnosticsPage(activity, language)
        else -> TazaPage(language.copy("Lagi", "More")) {
            // Any page name not matched above shows this menu.
            TazaAction(language.copy("Kompas kiblat", "Qibla compass"), "more_qibla") { open("qibla") }
            TazaAction("Tasbih", "more_tasbih") { open("tasbih") }
            TazaAction(language.copy("Maklumat", "Information"), "more_info") { open("info") }
            // Debug tools are listed only in debug builds, where their own code runs.
            if (BuildConfig.DEBUG) {
                TazaAction(language.copy("Ujian rujukan kiblat", "Qibla reference test"), "more_qibla_reference") { open("qibla_reference") }
                TazaAction(language.copy("Diagnostik", "Diagnostics"), "more_diagnostics") { open("diagnostics") }
                TazaAction(language.copy("Semakan teras dalaman", "Internal core check"), "more_core_check") {
                    activity.startActivity(Intent(activity, InternalCoreCheckActivity::class.java))
                }
            }
        }
    }
}

@Composable
private fun QiblaPage(activity: MainActivity, language: UiLanguage) {
    val scope = rememberCoroutineScope()
    // The controller and feedback are kept across recompositions; the controller runs its work in
    // this composition's scope.
    val controller = remember { QiblaLocationController(activity, scope) }
    val feedback = remember { QiblaFeedback(activity) }
    // Checked each time it is called, so it reflects the latest permission answer.
    val canAskAgain = { activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) }
    // Once the system dialog returns, the controller is told whether the rationale may still be
    // shown.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        controller.permissionResult(canAskAgain())
    }
    DisposableEffect(controller) {
        // Adding the observer replays the events up to the current state, so a resumed activity
        // enters at once.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Rotation is passed as a function, so the controller reads the display's current
                // rotation when it needs it; enter and leave follow resume and pause.
                Lifecycle.Event.ON_RESUME -> controller.enter({ @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.rotation }, canAskAgain())
                Lifecycle.Event.ON_PAUSE -> controller.leave()
                else -> Unit
            }
        }
        activity.lifecycle.addObserver(observer)
        // QiblaHostDisposable is the dispose result and is given the observer, the controller and
        // the feedback together.
        QiblaHostDisposable(activity, observer, controller, feedback)
    }
    LaunchedEffect(controller) {
        // The detector lives for this collection. Only Live states are sampled, with the absolute
        // angle between the Qibla bearing and the heading and the monotonic elapsedRealtime clock;
        // feedback.signal runs only when sample returns true.
        val detector = QiblaAlignmentDetector()
        controller.qibla.collect { state ->
            if (state is QiblaState.Live &&
                detector.sample(abs(QiblaMath.difference(state.bearingTrueDegrees, state.headingTrueDegrees)), SystemClock.elapsedRealtime())
            ) feedback.signal()
        }
    }
    val location by controller.location.collectAsState()
    val qibla by controller.qibla.collectAsState()
    // The artwork follows the stored preference and is CLASSIC until the store first emits.
    val artwork by remember { activity.presentationStore.data.map { QiblaArtwork.fromId(it[QIBLA_ARTWORK]) } }.collectAsState(QiblaArtwork.CLASSIC)
    val english = language == UiLanguage.EN
    // The fields are filled once from the controller's manual location and are not refilled if it
    // changes later.
    var latitude by remember { mutableStateOf(controller.manualLocation?.latitude?.toString().orEmpty()) }
    var longitude by remember { mutableStateOf(controller.manualLocation?.longitude?.toString().orEmpty()) }
    var manualError by remember { mutableStateOf(false) }
    TazaPage(language.copy("Kiblat", "Qibla")) {
        val state = qibla
        // Live, BearingOnly and CalibrationRequired each carry a bearing; every other state gives
        // null, which hides the bearing text.
        val bearing = when (state) {
            is QiblaState.Live -> state.bearingTrueDegrees
            is QiblaState.BearingOnly -> state.bearingTrueDegrees
            is QiblaState.CalibrationRequired -> state.bearingTrueDegrees
            else -> null
        }
        when (state) {
            is QiblaState.Live -> LiveQiblaDial(state, artwork, language)
            is QiblaState.BearingOnly -> { QiblaDial(bearing, null, artwork, language); Text(state.reason) }
            is QiblaState.CalibrationRequired -> {
                QiblaDial(bearing, null, artwork, language)
                Text(language.copy("Kalibrasi kompas: gerakkan telefon dalam bentuk angka 8, jauh daripada logam.", "Calibrate the compass: move the phone in a figure 8, away from metal."))
            }
            is QiblaState.Unavailable -> StatusNotice(state.reason, true)
            else -> Unit
        }
        bearing?.let {
            // The bearing prints with one decimal, e.g. 292.46 gives 292.5°, formatted in the
            // device's default locale.
            Text(
                language.copy("Arah kiblat %.1f° dari utara benar", "Qibla bearing %.1f° from true north").format(it),
                Modifier.testTag("qibla_bearing"),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The location message follows the language through the english flag.
        StatusNotice(LocationCopy.message(location.status, english))
        TazaAction(language.copy("Gunakan lokasi peranti", "Use device location"), "qibla_use_location") {
            // The status is read right after useAutomatic; only REQUEST_PERMISSION opens the
            // system dialog, which asks for coarse and fine location together.
            controller.useAutomatic(canAskAgain())
            // The request is recorded before the system dialog opens, as the controller expects.
            if (controller.location.value.status == LocationStatus.REQUEST_PERMISSION) {
                controller.permissionRequestLaunched()
                permission.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
            }
        }
        // Settings are offered for the denied, settings-required and services-off states;
        // settingsIntent gets true only for SERVICES_OFF.
        if (location.status in setOf(LocationStatus.DENIED, LocationStatus.SETTINGS_REQUIRED, LocationStatus.SERVICES_OFF)) {
            TazaAction(language.copy("Buka tetapan", "Open settings"), "qibla_settings") {
                activity.startActivity(controller.settingsIntent(location.status == LocationStatus.SERVICES_OFF))
            }
        }
        TazaCard {
            Text(if (english) LocationCopy.MANUAL_EN else LocationCopy.MANUAL_BM, style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(latitude, { latitude = it }, Modifier.fillMaxWidth().testTag("qibla_latitude"), label = { Text(language.copy("Latitud", "Latitude")) }, singleLine = true)
            OutlinedTextField(longitude, { longitude = it }, Modifier.fillMaxWidth().testTag("qibla_longitude"), label = { Text(language.copy("Longitud", "Longitude")) }, singleLine = true)
            if (manualError) StatusNotice(LocationCopy.message(LocationStatus.INVALID_MANUAL, english), true)
            TazaAction(language.copy("Gunakan koordinat", "Use coordinates"), "qibla_use_manual") {
                // The error shows when submitManual returns false and clears on the next accepted
                // submit.
                manualError = !controller.submitManual(latitude, longitude)
            }
        }
    }
}

@Composable
private fun TasbihPage(activity: MainActivity, language: UiLanguage, snackbar: SnackbarHostState) {
    val preferences = activity.prayerGraph.tasbihPreferences
    val scope = rememberCoroutineScope()
    // The date is fixed when the page first composes, in the device's zone, so a page left open
    // past midnight keeps counting for the earlier day.
    val today = remember { LocalDate.now() }
    // An empty TasbihState and an empty day list show until the stored values arrive.
    val state by remember(today) { preferences.state(today) }.collectAsState(TasbihState())
    val days by remember(today) { preferences.completionDays(today) }.collectAsState(emptyList())
    val celebration = remember { mutableStateOf<Int?>(null) }
    TazaPage("Tasbih") {
        TazaCard {
            Text(
                state.target?.let { language.copy("Sasaran $it", "Target $it") } ?: language.copy("Tiada sasaran", "No target"),
                style = MaterialTheme.typography.labelLarge,
            )
            // days is newest first, so its first entry is today.
            if (days.firstOrNull()?.completed == true) {
                Text(language.copy("Selesai hari ini", "Completed today"), Modifier.testTag("tasbih_completed_today"), color = MaterialTheme.colorScheme.primary)
            }
            // The tap hands over the celebration state, through which incrementTasbih can open the
            // dialog below with a count.
            Button(
                { scope.launch { incrementTasbih(preferences, today, activity, celebration) } },
                Modifier.fillMaxWidth().heightIn(min = 160.dp).testTag("tasbih_tap"),
            ) { Text(state.count.toString(), fontSize = 56.sp) }
        }
        TazaCard {
            Text(language.copy("Sasaran", "Target"), style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips for 33, 99, 100 and no target; the null chip is tagged tasbih_target_none
                // and is selected when no target is set.
                listOf(33, 99, 100, null).forEach { target ->
                    FilterChip(
                        selected = state.target == target,
                        onClick = { scope.launch { setTasbihTarget(preferences, target) } },
                        label = { Text(target?.toString() ?: language.copy("Tiada", "None")) },
                        modifier = Modifier.testTag("tasbih_target_${target ?: "none"}"),
                    )
                }
            }
            // Reset works on the same fixed date and gets the snackbar and language to report
            // with.
            TazaAction(language.copy("Tetapkan semula", "Reset"), "tasbih_reset") {
                scope.launch { resetTasbih(preferences, today, snackbar, language) }
            }
        }
        TazaCard {
            Text(
                language.copy("Hari selesai: ${days.count { it.completed }} daripada ${days.size}", "Days completed: ${days.count { it.completed }} of ${days.size}"),
                Modifier.testTag("tasbih_days"),
                style = MaterialTheme.typography.titleSmall,
            )
            // Oldest day first, today last.
            Text(days.reversed().joinToString(" ") { if (it.completed) "●" else "○" })
        }
    }
    // The dialog stays while celebration holds a count; both OK and dismissal clear it.
    celebration.value?.let { count ->
        AlertDialog(
            onDismissRequest = { celebration.value = null },
            confirmButton = { TextButton({ celebration.value = null }) { Text("OK") } },
            title = { Text("Alhamdulillah") },
            text = { Text(language.copy("Sasaran $count zikir tercapai.", "You reached your target of $count."), fontSize = 18.sp) },
        )
    }
}

@Composable
private fun DiagnosticsPage(activity: MainActivity, language: UiLanguage) {
    val scope = rememberCoroutineScope()
    // capturing disables the capture button while a run is active; QiblaCaptureAction fills
    // capturing, captureError and captureReport.
    val capturing = remember { mutableStateOf(false) }
    val captureError = remember { mutableStateOf<String?>(null) }
    val captureReport = remember { mutableStateOf<String?>(null) }
    var qiblaFile by remember { mutableStateOf<String?>(null) }
    var azanReport by remember { mutableStateOf<String?>(null) }
    TazaPage(language.copy("Diagnostik", "Diagnostics")) {
        TazaCard {
            Text(language.copy("Diagnostik kiblat (9 saat)", "Qibla diagnostics (9 seconds)"), style = MaterialTheme.typography.titleSmall)
            TazaAction(language.copy("Rakam diagnostik kiblat", "Capture Qibla diagnostics"), "capture_qibla_diagnostics", enabled = !capturing.value) {
                scope.launch {
                    // The previous file path is cleared so no old path stays beside a new run.
                    qiblaFile = null
                    QiblaCaptureAction(capturing, captureError, captureReport, activity).run()
                    // The report is written to a file on Dispatchers.IO only when the capture
                    // produced one, and its path is then shown.
                    captureReport.value?.let { report -> qiblaFile = withContext(Dispatchers.IO) { writeQiblaDiagnosticsFile(activity, report) }.path }
                }
            }
            captureError.value?.let { StatusNotice(it, true) }
            qiblaFile?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            captureReport.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        TazaCard {
            Text(language.copy("Diagnostik azan", "Azan diagnostics"), style = MaterialTheme.typography.titleSmall)
            TazaAction(language.copy("Bina laporan azan", "Build azan report"), "capture_azan_diagnostics") {
                scope.launch {
                    // Building and writing the azan report both run on Dispatchers.IO; the text
                    // shown is the file path, a blank line, then the report.
                    azanReport = withContext(Dispatchers.IO) {
                        val report = buildAzanDiagnosticsReport(activity)
                        writeAzanDiagnosticsFile(activity, report).path + "\n\n" + report
                    }
                }
            }
            azanReport?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
