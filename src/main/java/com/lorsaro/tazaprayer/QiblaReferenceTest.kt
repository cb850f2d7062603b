/*
 * A debug-only Compose screen that compares Qibla readings in three reference modes. One effect
 * reads the cached device location, starts a QiblaSensor observation in a child coroutine and
 * polls the shared QiblaSensor.debugSnapshot into state every 300 ms. Each time the snapshot
 * changes, the page rebuilds a QiblaReferenceDiagnostics comparison from it. It lists the reading
 * for each mode and previews the selected mode on a QiblaDial. The mode choice lives only in
 * remembered state.
 */
package com.lorsaro.tazaprayer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorsaro.tazaprayer.core.designsystem.QiblaArtwork
import com.lorsaro.tazaprayer.core.designsystem.QiblaDial
import com.lorsaro.tazaprayer.core.designsystem.StatusNotice
import com.lorsaro.tazaprayer.core.designsystem.TazaPage
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.platform.location.AndroidForegroundLocation
import com.lorsaro.tazaprayer.platform.sensors.QiblaDebugSnapshot
import com.lorsaro.tazaprayer.platform.sensors.QiblaSensor
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun QiblaReferenceTestHost(
    activity: MainActivity,
    language: UiLanguage,
) {
    // BuildConfig.DEBUG is a compile-time constant, so this return happens on every composition or
    // on none. The order of the remember calls below therefore never changes between compositions.
    // Release builds show nothing and start no sensor.
    if (!BuildConfig.DEBUG) return
    // Defaults to true north and is lost when the host leaves composition.
    var mode by remember { mutableStateOf(ReferenceMode.TRUE_NORTH) }
    // Stays null until a poll finds a non-null shared snapshot, and null drives the waiting text
    // below.
    var snapshot by remember { mutableStateOf<QiblaDebugSnapshot?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // The Unit key runs this effect once per entry into composition. Leaving composition cancels
    // it, which also cancels the launched collector and ends the polling loop.
    LaunchedEffect(Unit) {
        // Uses the cached device location only; no fresh fix is requested here.
        val fix = AndroidForegroundLocation(activity).peekCached()
        // With no cached fix, the effect sets the error and ends without starting the sensor. It
        // does not run again while the host stays composed, so a retry means leaving and
        // re-entering this screen.
        if (fix == null) {
            error = "No cached device location available. Open the Qibla screen first so a location fix exists, then retry."
            return@LaunchedEffect
        }
        val location = fix.location
        // The collector runs in a child coroutine so the polling loop below can run at the same
        // time. Collected values are discarded, and the screen reads the shared snapshot instead.
        launch {
            val sensor = QiblaSensor(activity)
            // The lambda reads the display rotation each time the sensor invokes it, so it follows
            // screen turns.
            sensor.observe(location) { activity.windowManager.defaultDisplay.rotation }.collect { }
        }
        // Poll the sensor's shared debug snapshot while the effect is active.
        while (isActive) {
            // The wait comes before the read, so the first snapshot appears after about 300 ms,
            // and the screen updates at most about three times a second.
            delay(300)
            snapshot = QiblaSensor.debugSnapshot
        }
    }

    TazaPage(
        title = language.copy("Ujian Rujukan Kiblat", "Qibla Reference Test"),
        scrollable = true,
        padded = true,
    ) {
        Text(
            "⚠ DEBUG TEST MODE — NOT PRODUCTION",
            modifier = Modifier.testTag("qibla_reference_banner"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            language.copy(
                "Alat pembangun sahaja. Tidak mengubah kompas Kiblat sebenar dan tidak disimpan sebagai keutamaan.",
                "Debug tool only. Does not change the real Qibla compass and is never saved as a preference.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        error?.let { StatusNotice(it, error = true) }
        val snapshotValue = snapshot
        // Without a snapshot, the waiting text shows only when no error is shown. The early return
        // then skips the comparison, buttons and dial.
        if (snapshotValue == null) {
            if (error == null) Text(language.copy("Menunggu sampel penderia…", "Waiting for sensor samples…"), style = MaterialTheme.typography.bodySmall)
            return@TazaPage
        }

        // Deliberately labelled as mixed-frame: the modes compare readings taken in different reference frames.
        val comparison = QiblaReferenceDiagnostics.compare(
            trueTarget = snapshotValue.qiblaBearingTrue,
            rawMagneticHeading = snapshotValue.legacyRawMagneticAzimuth,
            declination = snapshotValue.declinationDegrees,
        )
        // The comparison builds all three readings from the snapshot's true bearing, its raw
        // magnetic azimuth and its declination.
        Text(
            language.copy("Perbandingan diagnostik sahaja — kerangka rujukan bercampur, bukan pengiraan produksi.", "Diagnostic comparison only — mixed reference frames, not production math."),
            modifier = Modifier.testTag("qibla_mixed_frame_warning"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
        // Enum declaration order sets the block order. Each result tag comes from the lowercased
        // name, for example TRUE_NORTH gives qibla_reference_result_true_north.
        ReferenceMode.entries.forEach { candidate ->
            val reading = comparison.readingFor(candidate)
            HorizontalDivider()
            Text(titleFor(language, candidate), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text("${language.copy("Sasaran", "Target")}: ${"%.1f".format(reading.target)}°")
            Text("${language.copy("Arah telefon", "Heading")}: ${"%.1f".format(reading.heading)}°")
            Text("${language.copy("Deklinasi", "Declination")}: ${"%.1f".format(reading.declination)}°")
            Text(
                "${language.copy("Ralat", "Error")}: ${"%.1f".format(reading.angularError)}° ${turnStateText(language, reading.state)}",
                modifier = Modifier.testTag("qibla_reference_result_${candidate.name.lowercase()}"),
            )
        }
        HorizontalDivider()
        Text(language.copy("Pratonton rujukan:", "Reference preview:"))
        ReferenceMode.entries.forEach { candidate ->
            val tag = when (candidate) {
                ReferenceMode.TRUE_NORTH -> "qibla_reference_true_north"
                ReferenceMode.MAGNETIC_NORTH -> "qibla_reference_magnetic"
                ReferenceMode.COMPETITOR_STYLE -> "qibla_reference_competitor_style"
            }
            // The selected mode gets filled button colors and the others get outlined colors.
            Button(
                onClick = { mode = candidate },
                modifier = Modifier.fillMaxWidth().testTag(tag),
                colors = if (mode == candidate) ButtonDefaults.buttonColors() else ButtonDefaults.outlinedButtonColors(),
            ) {
                Text(titleFor(language, candidate))
            }
        }
        // Pressing a button changes mode, so the dial shows that mode's target and heading on the
        // next composition.
        val active = comparison.readingFor(mode)
        QiblaDial(
            bearing = active.target,
            heading = active.heading,
            artwork = QiblaArtwork.CLASSIC,
            language = language,
            maxSize = 220.dp,
        )
        Text(
            "${titleFor(language, mode)} · ${turnStateText(language, active.state)}",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The first argument to language.copy is the Malay label and the second is the English one.
 */
private fun titleFor(language: UiLanguage, mode: ReferenceMode): String = when (mode) {
    ReferenceMode.TRUE_NORTH -> language.copy("Utara benar", "True North")
    ReferenceMode.MAGNETIC_NORTH -> language.copy("Utara magnet", "Magnetic North")
    ReferenceMode.COMPETITOR_STYLE -> language.copy("Diagnostik gaya aplikasi rujukan", "Reference-app-style diagnostic")
}

/**
 * Picks the comparison reading that matches the mode.
 */
private fun QiblaReferenceDiagnostics.Comparison.readingFor(mode: ReferenceMode): QiblaReferenceDiagnostics.Reading = when (mode) {
    ReferenceMode.TRUE_NORTH -> trueNorth
    ReferenceMode.MAGNETIC_NORTH -> magneticNorth
    ReferenceMode.COMPETITOR_STYLE -> competitorStyle
}

/**
 * Any state other than "ALIGNED" or "LEFT", including an unexpected string, is shown as RIGHT.
 */
private fun turnStateText(language: UiLanguage, state: String): String = when (state) {
    "ALIGNED" -> language.copy("SEJAJAR", "ALIGNED")
    "LEFT" -> language.copy("KIRI", "LEFT")
    else -> language.copy("KANAN", "RIGHT")
}
