/*
 * Keeps the OS exact alarms in step with the prayers that should sound, working out the wanted set
 * from the cached, validated timetable days of the selected zone and the engine's deliverability
 * rule. A shared-preferences registry maps each identity to its encoded occurrence and is compared
 * against that set; entries that differ or are no longer wanted are cancelled, and wanted entries
 * with no entry or no live PendingIntent are armed as broadcasts to AzanReceiver. Each pass writes
 * its counts and last state to SchedulerDiagnostics. todaysSchedule and scheduledState read the
 * same registry and PendingIntents for display, and stopCurrentOccurrence reaches AzanService
 * through its active notification.
 */
package com.lorsaro.tazaprayer.platform.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import com.lorsaro.tazaprayer.BuildConfig
import com.lorsaro.tazaprayer.core.data.AudioPreferences
import com.lorsaro.tazaprayer.core.data.DayCodec
import com.lorsaro.tazaprayer.core.data.PrayerDatabase
import com.lorsaro.tazaprayer.core.data.TimetableRegions
import com.lorsaro.tazaprayer.core.engine.PrayerEngine
import com.lorsaro.tazaprayer.core.model.AudibleMode
import com.lorsaro.tazaprayer.core.model.AzanCoordinator
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.core.model.PrayerOccurrence
import com.lorsaro.tazaprayer.platform.audio.AzanService
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Keeps one exact alarm armed per coming deliverable prayer of the selected zone (today and
 * tomorrow from the cached timetable). A private registry maps each armed identity to its encoded
 * occurrence, so unchanged alarms are left alone unless a re-arm is forced.
 */
class NativeAzanCoordinator(
    private val context: Context,
    private val db: PrayerDatabase,
    private val preferences: AudioPreferences,
) : AzanCoordinator {
    private val alarmManager = context.getSystemService(AlarmManager::class.java)
    /**
     * Keys are identities from PrayerEngine.identity; values are the encode() JSON of the armed
     * occurrence, which reconcile compares as plain strings.
     */
    private val registry = context.getSharedPreferences(REGISTRY, Context.MODE_PRIVATE)
    /**
     * Only reconcile takes this lock, so two passes cannot interleave their cancels and arms over
     * the registry; the read-only helpers run without it.
     */
    private val lock = Mutex()

    /**
     * The interface entry point never forces, so alarms whose stored encoding still matches stay
     * armed untouched.
     */
    override suspend fun reconcile(): Unit = reconcile(force = false)

    suspend fun reconcile(force: Boolean): Unit = lock.withLock {
        val now = Instant.now()
        val zone = preferences.zone.first()
        val settings = preferences.readAll()
        // With no zone or an unaccepted zone the wanted set is empty, so every registry entry
        // fails the comparison below and is cancelled.
        val desired = if (zone == null || !TimetableRegions.accepts(zone)) emptyMap() else {
            // Today is taken in the zone's timetable time zone, not the device's, so the two days
            // match the cached rows keyed by that zone's dates.
            val today = now.atZone(TimetableRegions.timeZone(zone)).toLocalDate()
            // A day that is not cached or fails validation drops out through mapNotNull, so only
            // today's prayers are wanted when tomorrow is missing; associateBy keeps the last
            // occurrence for a repeated identity.
            listOf(today, today.plusDays(1)).mapNotNull { day(zone, it) }.flatMap { day ->
                // An occurrence is wanted when it is still to come and would be deliverable at its own instant.
                PrayerEngine.occurrences(day).filter {
                    // The strict comparison leaves out an occurrence whose instant equals now, and
                    // each prayer is judged with its own settings entry.
                    it.at > now && PrayerEngine.deliverable(it, it.at, zone, day, settings[it.prayerId])
                }
            }.associateBy(PrayerEngine::identity)
        }
        // Read once per pass so the cancel and arm steps agree; when false, every registry entry
        // is cancelled and nothing is armed, leaving the registry empty.
        val exact = canScheduleExact()
        // Forced, changed, unwanted or unarmable entries are cancelled; what is wanted is armed afresh.
        val cancelled = registry.all.keys.filter { id ->
            force || !exact || registry.getString(id, null) != desired[id]?.let { encode(it) }
        }
        // FLAG_NO_CREATE gives null when no such PendingIntent exists, so an entry whose alarm is
        // already gone is only removed from the registry.
        cancelled.forEach { id ->
            pending(id, PendingIntent.FLAG_NO_CREATE)?.let { alarmManager.cancel(it); it.cancel() }
            registry.edit().remove(id).commit()
        }
        // Runs after the removals, so cancelled identities that are still wanted are armed again,
        // and an unchanged entry whose PendingIntent was lost is re-armed too.
        val armed = if (!exact) emptyList() else desired.filter { (id, _) -> !registry.contains(id) || pending(id, PendingIntent.FLAG_NO_CREATE) == null }
            .map { (id, occurrence) ->
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    occurrence.at.toEpochMilli(),
                    pending(id, PendingIntent.FLAG_UPDATE_CURRENT, encode(occurrence))!!,
                )
                // Written only after the alarm is set; each string returned here is one line of
                // the LAST_ARM diagnostic.
                registry.edit().putString(id, encode(occurrence)).commit()
                "${occurrence.prayerId} ${occurrence.localDate} at=${occurrence.at}"
            }
        SchedulerDiagnostics.record(
            context,
            "RECONCILE force=$force desired=${desired.size} armed=${armed.size} cancelled=${cancelled.size} exact=$exact",
            buildMap {
                put(SchedulerDiagnostics.LAST_ZONE, zone ?: "none")
                // Summarises each prayer as muted or by its last audible mode.
                put(SchedulerDiagnostics.LAST_SETTINGS, settings.values.joinToString { "${it.prayerId}=${if (it.muted) "muted" else it.lastAudibleMode}" })
                put(SchedulerDiagnostics.LAST_RECONCILE, "at=$now force=$force exact=$exact")
                put(SchedulerDiagnostics.LAST_DESIRED, desired.values.joinToString { "${it.prayerId} ${it.at}" }.ifEmpty { "none" })
                // LAST_ARM is only put when this pass armed at least one alarm.
                if (armed.isNotEmpty()) put(SchedulerDiagnostics.LAST_ARM, "${armed.joinToString()} armedAt=$now")
            },
            sync = true,
        )
    }

    /** Stops the playing session through the service's STOP action, using the session token its notification carries. */
    override suspend fun stopCurrentOccurrence() {
        // Without an active session there is nothing to stop, so no notification lookup or intent
        // is made.
        if (!AzanService.sessionActive) return
        // Takes the first active notification carrying a session token; if none does, the method
        // returns without sending STOP.
        val session = context.getSystemService(NotificationManager::class.java).activeNotifications
            .firstNotNullOfOrNull { it.notification.extras.getString(AzanService.SESSION) } ?: return
        context.startService(
            Intent(context, AzanService::class.java).setAction(AzanService.STOP).putExtra(AzanService.SESSION, session),
        )
    }

    /**
     * Builds one row per PrayerId for today in the zone's time zone; it does not take the
     * reconcile lock and changes nothing.
     */
    suspend fun todaysSchedule(now: Instant = Instant.now()): List<PrayerScheduleRow> {
        val zone = preferences.zone.first()?.takeIf(TimetableRegions::accepts) ?: return emptyList()
        val settings = preferences.readAll()
        val day = day(zone, now.atZone(TimetableRegions.timeZone(zone)).toLocalDate())
        val exact = canScheduleExact()
        return PrayerId.entries.map { prayer ->
            val occurrence = day?.let { PrayerEngine.occurrences(it).first { o -> o.prayerId == prayer } }
            val id = occurrence?.let(PrayerEngine::identity)
            // A prayer with no stored settings is shown as muted.
            val muted = settings[prayer]?.muted ?: true
            // scheduled reflects the registry and osAlarm the live PendingIntent, so the two can
            // disagree when an alarm was lost or the registry was cleared.
            val scheduled = id != null && registry.contains(id)
            val osAlarm = id != null && pending(id, PendingIntent.FLAG_NO_CREATE) != null
            val notificationExpected = osAlarm && occurrence!!.at > now
            val blockers = settings[prayer]?.let { previewDiagnostics(it.lastAudibleMode) }.orEmpty()
            // The first matching case wins: a future, unmuted prayer with exact access and alarm
            // volume 0 under Do Not Disturb gets "Alarm stream muted by system; Do Not Disturb
            // active or unknown".
            val note = when {
                occurrence == null -> "no cached timetable"
                occurrence.at <= now -> "passed"
                muted -> "muted"
                !exact -> "Exact alarm access denied"
                else -> blockers.joinToString("; ")
            }
            // audioExpected needs a live future alarm, an unmuted prayer and no blocker.
            PrayerScheduleRow(prayer, occurrence?.at, scheduled, osAlarm, muted, notificationExpected, notificationExpected && !muted && blockers.isEmpty(), note)
        }
    }

    /** Reasons, in userDiagnostic's wording, why a sound in [mode] would not be heard now. */
    fun previewDiagnostics(mode: AudibleMode): List<String> = buildList {
        if (context.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_ALARM) == 0) add("Alarm stream muted by system")
        // Any filter other than INTERRUPTION_FILTER_ALL, including an unknown one, counts as a
        // blocker.
        if (context.getSystemService(NotificationManager::class.java).currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) add("Do Not Disturb active or unknown")
        if (mode == AudibleMode.SHORT_SOUND && !BuildConfig.DEBUG) add("Development test tone unavailable in release")
    }

    /**
     * Below Android 12 exact alarms need no permission check; from Android 12 on AlarmManager
     * answers.
     */
    fun canScheduleExact(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()

    /** Each registry entry: its identity, its decoded occurrence, and whether its PendingIntent is live. */
    fun scheduledState(): List<Triple<String, PrayerOccurrence?, Boolean>> = registry.all.map { (id, raw) ->
        Triple(id, runCatching { decode(raw as String) }.getOrNull(), pending(id, PendingIntent.FLAG_NO_CREATE) != null)
    }

    /** The cached, validated day, or null. */
    private suspend fun day(zone: String, date: LocalDate): PrayerDay? = db.prayers().day(zone, date.toString())?.let { cached ->
        runCatching { DayCodec.decode(cached.payload).also { PrayerEngine.validate(it, zone, date) } }.getOrNull()
    }

    /**
     * The data URI carries the identity, so each prayer has its own PendingIntent; matching ignores
     * extras, so cancel and lookup need only the identity.
     */
    private fun pending(id: String, flags: Int, encoded: String? = null): PendingIntent? = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, AzanReceiver::class.java).setAction(FIRE)
            .setData(Uri.parse("taza-azan://fire/${Uri.encode(id)}"))
            .apply { encoded?.let { putExtra("occurrence", it) } },
        flags or PendingIntent.FLAG_IMMUTABLE,
    )

    data class PrayerScheduleRow(
        val prayer: PrayerId,
        val at: Instant?,
        val scheduled: Boolean,
        val osAlarm: Boolean,
        val muted: Boolean,
        val notificationExpected: Boolean,
        val audioExpected: Boolean,
        val note: String,
    )

    companion object {
        const val FIRE = "com.lorsaro.tazaprayer.FIRE"
        private const val REGISTRY = "azan_alarm_registry"

        // The same string goes into the registry and the intent extra, so any change in zone,
        // date, prayer, instant or data version, such as a new timetable version, makes reconcile
        // cancel and re-arm that alarm.
        fun encode(occurrence: PrayerOccurrence): String = JSONObject().apply {
            put("zone", occurrence.zoneId); put("date", occurrence.localDate.toString())
            put("prayer", occurrence.prayerId.name); put("at", occurrence.at.toString()); put("version", occurrence.dataVersion)
        }.toString()

        /** Throws on any malformed payload. */
        fun decode(raw: String): PrayerOccurrence = JSONObject(raw).let {
            // getString throws on a missing key, and parsing throws on a bad date, instant or
            // prayer name.
            PrayerOccurrence(it.getString("zone"), LocalDate.parse(it.getString("date")), PrayerId.valueOf(it.getString("prayer")), Instant.parse(it.getString("at")), it.getString("version"))
        }
    }
}
