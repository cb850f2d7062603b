/*
 * Assembles a plain-text azan diagnostics report and can save it as a file. The report draws on
 * four sources: notification and audio system services, the live state and event trace held on
 * AzanService's companion, the azan coordinator taken from the app's prayerGraph, and the durable
 * values kept by SchedulerDiagnostics. buildAzanDiagnosticsReport writes the header, notification
 * and stream rows. It then calls appendScheduledAzanState to add the scheduling section, and
 * finishes with the live service state and the event trace. writeAzanDiagnosticsFile takes the
 * finished string and stores it under the cache directory.
 */
package com.lorsaro.tazaprayer

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.lorsaro.tazaprayer.platform.alarm.SchedulerDiagnostics
import com.lorsaro.tazaprayer.platform.audio.AzanService
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking

/**
 * Builds a plain-text report from [AzanService]'s live state and bounded event trace, plus the
 * scheduled-azan state. Only produces a report in debug builds.
 */
fun buildAzanDiagnosticsReport(context: Context): String {
    // In release builds this single sentence is the whole result, and no system service or service
    // state is read.
    if (!BuildConfig.DEBUG) return "Azan diagnostics are available in debug builds only."

    val notificationManager = context.getSystemService(NotificationManager::class.java)
    val audioManager = context.getSystemService(AudioManager::class.java)
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU) onward. On older
    // devices there is nothing to check, so the row reports true.
    val notificationPermissionGranted =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    // getNotificationChannel returns null when the channel has never been created, which the
    // importance row prints as "not created yet".
    val notificationChannel = notificationManager.getNotificationChannel(AzanService.CHANNEL)

    val report = StringBuilder()
    report.appendLine("TAZA Azan Diagnostics")
    report.appendLine("captured=${Instant.now()}")
    report.appendLine("version=1.0.0-rc3 (67)")
    report.appendLine("source=132d6702cfaa2c61bad4bc1cc38b3e70f0fd4847")
    report.appendLine("device=${Build.MANUFACTURER} ${Build.MODEL} API=${Build.VERSION.SDK_INT}")
    report.appendLine()
    report.appendLine("-- Notifications / audio stream --")
    report.appendLine("POST_NOTIFICATIONS granted: $notificationPermissionGranted")
    report.appendLine("Notifications enabled: ${notificationManager.areNotificationsEnabled()}")
    report.appendLine("azan_playback_v2 channel importance: ${notificationChannel?.importance ?: "not created yet"}")
    report.appendLine(
        "STREAM_ALARM volume: ${audioManager.getStreamVolume(AudioManager.STREAM_ALARM)} / " +
            "${audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)}",
    )
    report.appendLine(
        "STREAM_MUSIC volume: ${audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)} / " +
            "${audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}",
    )
    report.appendLine()
    // The scheduling section goes between the stream rows and the live service rows, and it ends
    // with its own blank line.
    appendScheduledAzanState(context, report)
    report.appendLine("-- Live service state (polled, not stale) --")
    report.appendLine("Service session active: ${AzanService.sessionActive}")
    report.appendLine("Current prayer: ${AzanService.currentPrayer ?: "none"}")
    report.appendLine("Current playback mode: ${AzanService.currentMode ?: "none"}")
    report.appendLine("FULL_AZAN recording id: ${AzanService.currentRecordingId ?: "none"}")
    report.appendLine("MediaPlayer exists: ${AzanService.mediaPlayerExists}")
    report.appendLine("MediaPlayer prepared: ${AzanService.mediaPlayerPrepared}")
    report.appendLine("MediaPlayer/ToneGenerator isPlaying: ${AzanService.isPlaying}")
    report.appendLine("Paused for transient audio-focus loss: ${AzanService.pausedForTransientFocusLoss}")
    report.appendLine("Audio focus currently held: ${AzanService.audioFocusHeld}")
    report.appendLine("Last audio focus event: ${AzanService.lastAudioFocusEvent ?: "none"}")
    report.appendLine("Last audio focus request granted: ${
        when (AzanService.lastAudioFocusGranted) {
            null -> "not requested yet"
            true -> "granted"
            false -> "denied"
        }
    }")
    report.appendLine("Notification posted this session: ${AzanService.lastNotificationPosted}")
    report.appendLine("Notification currently active: ${AzanService.notificationActive}")
    report.appendLine("Wake lock held: ${AzanService.wakeLockHeld}")
    report.appendLine("Last playback error: ${AzanService.lastPlaybackError ?: "none"}")
    report.appendLine("Last stop reason: ${AzanService.lastStopReason ?: "none"}")
    report.appendLine()
    report.appendLine(
        "Volume is never changed programmatically. If STREAM_ALARM is already at max but " +
            "azan still sounds quiet, that points at the recording asset's own loudness, not a system setting.",
    )
    report.appendLine()

    // The trace is read once, so the count in the header always matches the number of events
    // printed below it.
    val trace = AzanService.traceSnapshot()
    report.appendLine("-- Bounded event trace (last ${trace.size} of up to 50 events) --")
    if (trace.isEmpty()) {
        report.appendLine("No events recorded yet this process - trigger Test Azan Notification first.")
    } else {
        // Times are printed in UTC rather than the device zone, with milliseconds, such as
        // 14:03:07.125.
        val formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneOffset.UTC)
        // Only the first MEDIA_START_CALLED gets the marker. For labels [A, MEDIA_START_CALLED, B,
        // MEDIA_START_CALLED], index 1 is marked and index 3 is not, and indexOfFirst gives -1
        // when the label is absent.
        val mediaStartIndex = trace.indexOfFirst { it.label == "MEDIA_START_CALLED" }
        trace.forEachIndexed { index, event ->
            val marker = if (mediaStartIndex != -1 && index == mediaStartIndex) "  <-- MEDIA_START_CALLED" else ""
            report.appendLine("${formatter.format(event.timestamp)}  ${event.label}$marker")
        }
        report.appendLine()
        // This closing line turns the marker search into a verdict on whether media start was ever
        // reached.
        if (mediaStartIndex == -1) {
            report.appendLine("MEDIA_START_CALLED never appeared in this trace - failure occurred before media start was attempted.")
        } else {
            report.appendLine("MEDIA_START_CALLED appears above - failure (if any) occurred at or after media start.")
        }
    }
    return report.toString()
}

/**
 * Scheduled-azan rows for the same report: the coordinator's registry state, today's effective
 * schedule when the app graph's coordinator is constructible, and the durable scheduler
 * diagnostics.
 */
fun appendScheduledAzanState(
    context: Context,
    report: StringBuilder,
    now: Instant = Instant.now(),
) {
    // If building the graph or the coordinator throws, azan becomes null. The rest of this section
    // then shows "unknown", zero counts, "none" and "unavailable" instead of failing the whole
    // report.
    val azan = runCatching { context.prayerGraph.azan }.getOrNull()
    report.appendLine("-- Scheduled Azan state --")
    report.appendLine("Exact alarm permission: ${azan?.canScheduleExact() ?: "unknown"}")
    report.appendLine("Selected zone (at last reconcile): ${SchedulerDiagnostics.latest(context, SchedulerDiagnostics.LAST_ZONE) ?: "no reconcile recorded"}")

    val state = azan?.scheduledState() ?: emptyList()
    // Each registry entry destructures as (requestId, occurrence, present). An entry counts as
    // future only when its occurrence is non-null and strictly after now, so an occurrence exactly
    // at now is left out.
    val future = state.filter { (_, occurrence, _) -> occurrence != null && occurrence.at > now }
    // This counts future entries whose PendingIntent flag is false; they are printed as MISSING
    // below.
    val missingPendingIntents = future.count { (_, _, present) -> !present }
    report.appendLine("Registry entries: ${state.size} (future ${future.size}, future without live PendingIntent $missingPendingIntents)")
    report.appendLine("Future expected occurrences (next 10):")
    if (future.isEmpty()) report.appendLine("  none")
    // The !! holds because the filter above kept only non-null occurrences. Only the first 10 are
    // listed, while the count line still gives the full total.
    future.take(10).forEach { (requestId, occurrence, present) ->
        val prayerId = occurrence!!.prayerId
        val at = occurrence.at
        val pi = if (present) "present" else "MISSING"
        // The request id is printed through SchedulerDiagnostics.safe rather than raw.
        report.appendLine("  $prayerId $at pendingIntent=$pi id=${SchedulerDiagnostics.safe(requestId)}")
    }

    report.appendLine("Today's five prayers (scheduled / OS alarm / muted / notification expected / audio expected):")
    // runBlocking holds the calling thread until todaysSchedule returns. If it throws, rows is
    // empty and the section prints "unavailable".
    val rows = azan?.let { runCatching { runBlocking { it.todaysSchedule(now) } }.getOrNull() } ?: emptyList()
    if (rows.isEmpty()) report.appendLine("  unavailable")
    rows.forEach { row ->
        val yes = "YES"
        val no = "NO"
        report.appendLine(
            "  ${row.prayer} at=${row.at ?: "none"} " +
                "scheduled=${if (row.scheduled) yes else no} " +
                "osAlarm=${if (row.osAlarm) yes else no} " +
                "muted=${if (row.muted) yes else no} " +
                "notificationExpected=${if (row.notificationExpected) yes else no} " +
                "audioExpected=${if (row.audioExpected) yes else no}" +
                if (row.note.isEmpty()) "" else " (${row.note})",
        )
    }

    // This helper prints the latest stored value for one SchedulerDiagnostics key, or "none
    // recorded" when there is none.
    fun line(label: String, key: String) {
        report.appendLine("$label: ${SchedulerDiagnostics.latest(context, key) ?: "none recorded"}")
    }
    line("Prayer settings (at last reconcile)", SchedulerDiagnostics.LAST_SETTINGS)
    line("Last reconcile", SchedulerDiagnostics.LAST_RECONCILE)
    line("Desired at last reconcile", SchedulerDiagnostics.LAST_DESIRED)
    line("Last alarm arm", SchedulerDiagnostics.LAST_ARM)
    line("Last receiver delivery", SchedulerDiagnostics.LAST_RECEIVER)
    line("Last service start", SchedulerDiagnostics.LAST_SERVICE_START)
    line("Last scheduled service session", SchedulerDiagnostics.LAST_SERVICE_FINISH)
    line("Last reschedule broadcast", SchedulerDiagnostics.LAST_BROADCAST)

    val log = SchedulerDiagnostics.log(context)
    // The header shows both the listed count and the total. With 55 log entries it reads "last 40
    // of 55", and takeLast prints entries 16 to 55.
    report.appendLine("Scheduler log (durable, last ${minOf(log.size, 40)} of ${log.size}):")
    if (log.isEmpty()) report.appendLine("  none")
    log.takeLast(40).forEach { report.appendLine("  $it") }
    report.appendLine()
}

/** Writes [report] to a timestamped file under this app's cache directory. */
fun writeAzanDiagnosticsFile(context: Context, report: String): File {
    // mkdirs creates the folder on first use and changes nothing when it already exists.
    val directory = File(context.cacheDir, "azan-diagnostics").apply { mkdirs() }
    // The name uses a UTC timestamp to the second. Two reports written in the same second share a
    // file name, and the later writeText replaces the earlier content.
    val timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC).format(Instant.now())
    val file = File(directory, "TAZA-Azan-Diagnostics-$timestamp.txt")
    // writeText encodes as UTF-8 by default and replaces any existing content of the file.
    file.writeText(report)
    return file
}
