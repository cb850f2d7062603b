/*
 * Keeps one persisted record per prayer occurrence and turns each record into a prayer-time
 * notification. Records are stored as JSON strings in a private SharedPreferences file under keys
 * with a fixed prefix. The UI language is stored in the same file under its own key. begin creates
 * a record, setOutcome and markDismissed change it under a shared lock, and show or finish re-post
 * the notification from the stored state. The boot and recovery paths re-post records that are
 * still due today, retireStale deletes records from earlier days, and scheduleRetirement sets an
 * alarm that wakes the retire receiver after the newest record's day.
 */
package com.lorsaro.tazaprayer.platform.alarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.lorsaro.tazaprayer.MainActivity
import com.lorsaro.tazaprayer.R
import com.lorsaro.tazaprayer.core.data.TimetableRegions
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.core.designsystem.prayerName
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.engine.PrayerEngine
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.core.model.PrayerOccurrence
import com.lorsaro.tazaprayer.platform.audio.AzanService
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.zip.CRC32

internal object PrayerTimeNotifications {
    const val EXTRA_KEY = "prayer_notification_key"
    const val ACTION_DISMISSED = "com.lorsaro.tazaprayer.PRAYER_NOTIFICATION_DISMISSED"
    const val ACTION_RETIRE = "com.lorsaro.tazaprayer.PRAYER_NOTIFICATION_RETIRE"
    const val GROUP = "taza_prayer_time"
    const val FILE = "prayer_time_notifications"
    private const val ENTRY = "o:"
    private const val LANGUAGE = "language"
    /**
     * Guards every read-modify-write of a record, so two callers cannot both create the same entry
     * or overwrite each other's change.
     */
    private val lock = Any()

    /**
     * The key joins the engine identity with the epoch second, so the same prayer at a shifted
     * time gets a separate record.
     */
    fun key(occurrence: PrayerOccurrence): String = PrayerEngine.identity(occurrence) + "/" + occurrence.at.epochSecond

    /**
     * Hashes the key with a fixed prefix and keeps 30 bits, then adds 0x10000. The result lies
     * between 65536 and 1073807359, is always positive and cannot overflow Int. A given key always
     * maps to the same id, so re-posting replaces the notification instead of adding a second one.
     */
    fun notificationId(key: String): Int {
        val crc = CRC32()
        crc.update("prayer-time|$key".toByteArray(Charsets.UTF_8))
        return (crc.value and 0x3FFF_FFFF).toInt() + 0x10000
    }

    private fun prefs(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun encode(record: PrayerNotificationRecord): String = JSONObject().apply {
        put("zone", record.zoneId); put("date", record.localDate.toString())
        put("prayer", record.prayerId.name); put("at", record.at.toString())
        put("dismissed", record.dismissed); put("outcome", record.outcome.name)
    }.toString()

    /**
     * Any malformed JSON, unknown enum name or bad date makes this return null instead of
     * throwing. A missing "dismissed" field reads as false and a missing "outcome" field reads as
     * PENDING.
     */
    private fun decode(raw: String): PrayerNotificationRecord? = runCatching {
        JSONObject(raw).let {
            PrayerNotificationRecord(it.getString("zone"), LocalDate.parse(it.getString("date")), PrayerId.valueOf(it.getString("prayer")), Instant.parse(it.getString("at")), it.optBoolean("dismissed"), AzanAudioOutcome.valueOf(it.optString("outcome", "PENDING")))
        }
    }.getOrNull()

    /**
     * commit writes synchronously and returns whether the write succeeded; begin relies on that
     * Boolean.
     */
    private fun write(context: Context, record: PrayerNotificationRecord) =
        prefs(context).edit().putString(ENTRY + record.key, encode(record)).commit()

    fun record(context: Context, key: String): PrayerNotificationRecord? =
        prefs(context).getString(ENTRY + key, null)?.let(::decode)

    /**
     * The prefix filter excludes the language entry; values that are not strings or fail to decode
     * are dropped silently.
     */
    fun records(context: Context): List<PrayerNotificationRecord> = prefs(context).all
        .filterKeys { it.startsWith(ENTRY) }.values.mapNotNull { (it as? String)?.let(::decode) }.sortedBy { it.at }

    /**
     * Returns true only for the first caller for an occurrence whose write succeeds. A duplicate
     * call returns false, so callers can use it to run start-up work once.
     */
    fun begin(context: Context, occurrence: PrayerOccurrence): Boolean = synchronized(lock) {
        val id = key(occurrence)
        record(context, id) == null && write(context, PrayerNotificationRecord(occurrence.zoneId, occurrence.localDate, occurrence.prayerId, occurrence.at))
    }

    /**
     * Returns null when no record exists for the key, so the outcome is never written for a
     * missing entry.
     */
    fun setOutcome(context: Context, key: String, outcome: AzanAudioOutcome): PrayerNotificationRecord? = synchronized(lock) {
        val updated = record(context, key)?.copy(outcome = outcome) ?: return null
        write(context, updated); updated
    }

    fun markDismissed(context: Context, key: String): PrayerNotificationRecord? = synchronized(lock) {
        val updated = record(context, key)?.copy(dismissed = true) ?: return null
        write(context, updated); updated
    }

    /**
     * Any stored value other than BM, including a missing one, yields EN.
     */
    fun language(context: Context): UiLanguage =
        if (prefs(context).getString(LANGUAGE, null) == UiLanguage.BM.name) UiLanguage.BM else UiLanguage.EN

    fun setLanguage(context: Context, language: UiLanguage) {
        // Writes only on a change, using the asynchronous apply, so repeated calls with the same
        // language cost no disk write.
        if (language(context) != language) prefs(context).edit().putString(LANGUAGE, language.name).apply()
    }

    fun enteredText(prayer: PrayerId, language: UiLanguage): String = language.copy(
        "Waktu solat ${prayerName(prayer, UiLanguage.BM)} telah masuk.",
        "It is time for ${prayerName(prayer, UiLanguage.EN)} prayer.",
    )

    /**
     * Outcomes not listed here, such as PENDING, return null, and build then leaves the content
     * text unset.
     */
    fun statusText(outcome: AzanAudioOutcome, language: UiLanguage): String? = when (outcome) {
        AzanAudioOutcome.PLAYING -> language.copy("Azan sedang dimainkan.", "Azan is playing.")
        AzanAudioOutcome.FOCUS_DENIED -> language.copy("Azan tidak dapat dimainkan kerana panggilan atau audio lain sedang aktif.", "Azan could not be played because a call or another audio session is active.")
        AzanAudioOutcome.FOCUS_LOST -> language.copy("Azan dihentikan kerana panggilan atau audio lain mengambil alih.", "Azan stopped because a call or another audio session took over.")
        AzanAudioOutcome.BLOCKED_DND -> language.copy("Azan tidak dapat dimainkan kerana Jangan Ganggu sedang aktif.", "Azan could not be played because Do Not Disturb is active.")
        AzanAudioOutcome.BLOCKED_MUTED -> language.copy("Azan tidak dapat dimainkan kerana bunyi penggera disenyapkan.", "Azan could not be played because the alarm volume is muted.")
        AzanAudioOutcome.ERROR -> language.copy("Azan tidak dapat dimainkan kerana ralat audio.", "Azan could not be played because of an audio error.")
        else -> null
    }

    /**
     * Matching is by prefix and checks Do Not Disturb first, so a list holding both blockers gives
     * BLOCKED_DND. An empty list gives ERROR.
     */
    fun outcomeForBlockers(blockers: List<String>): AzanAudioOutcome = when {
        blockers.any { it.startsWith("Do Not Disturb") } -> AzanAudioOutcome.BLOCKED_DND
        blockers.any { it.startsWith("Alarm stream muted") } -> AzanAudioOutcome.BLOCKED_MUTED
        else -> AzanAudioOutcome.ERROR
    }

    fun build(context: Context, record: PrayerNotificationRecord, session: String? = null, language: UiLanguage = language(context)): Notification {
        val open = PendingIntent.getActivity(context, 4903, Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The data URI carries the encoded key. Intent equality includes data, so each record gets
        // its own dismiss PendingIntent even though every one uses request code 0.
        val dismiss = PendingIntent.getBroadcast(context, 0, Intent(context, PrayerNotificationReceiver::class.java).setAction(ACTION_DISMISSED).setData(Uri.parse("taza-prayer-notification://dismiss/${Uri.encode(record.key)}")).putExtra(EXTRA_KEY, record.key).apply { session?.let { putExtra(AzanService.SESSION, it) } }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // setOnlyAlertOnce lets later updates with the same id change the text without sounding
        // again. The delete intent reports a swipe-away to the receiver.
        val builder = Notification.Builder(context, AzanService.CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_taza).setContentTitle(enteredText(record.prayerId, language))
            .setWhen(record.at.toEpochMilli()).setShowWhen(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC).setCategory(Notification.CATEGORY_REMINDER)
            .setGroup(GROUP).setSortKey(record.at.toEpochMilli().toString()).setContentIntent(open)
            .setDeleteIntent(dismiss).setOnlyAlertOnce(true).setOngoing(false).setAutoCancel(false)
            .setExtras(Bundle().apply { putString(EXTRA_KEY, record.key); session?.let { putString(AzanService.SESSION, it) } })
        statusText(record.outcome, language)?.let { builder.setContentText(it).setStyle(Notification.BigTextStyle().bigText(it)) }
        // The stop button appears only while an azan session id is given. A later show without a
        // session replaces the notification with one that has no button.
        session?.let { id ->
            val stop = PendingIntent.getService(
                context,
                0,
                Intent(context, AzanService::class.java)
                    .setAction(AzanService.STOP)
                    .setData(Uri.parse("taza-azan://stop/$id"))
                    .putExtra(AzanService.SESSION, id)
                    .putExtra(AzanService.STOP_SOURCE, "button"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.addAction(
                Notification.Action.Builder(null, language.copy("Hentikan azan", "Stop azan"), stop).build()
            )
        }
        return builder.build()
    }

    private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java)
    /**
     * If the active notifications cannot be read, this returns an empty set, so restoreAfterBoot
     * treats every candidate as not showing.
     */
    private fun active(context: Context) = runCatching { manager(context).activeNotifications.map { it.id }.toSet() }.getOrDefault(emptySet())

    fun show(context: Context, record: PrayerNotificationRecord, session: String? = null) =
        manager(context).notify(record.notificationId, build(context, record, session))

    /**
     * Stores the final audio outcome and then re-posts the notification without a stop button. If
     * the user already dismissed it, the notification is cancelled instead, so it does not
     * reappear.
     */
    fun finish(context: Context, key: String, outcome: AzanAudioOutcome): PrayerNotificationRecord? {
        val record = setOutcome(context, key, outcome) ?: return null
        if (!record.dismissed) show(context, record) else manager(context).cancel(record.notificationId)
        SchedulerDiagnostics.record(context, "PRAYER_NOTIFICATION_UPDATED $key audio=$outcome dismissed=${record.dismissed}", sync = true)
        return record
    }

    /**
     * Falls back to the device zone when the region's zone cannot be resolved.
     */
    private fun localToday(zone: String, now: Instant): LocalDate =
        now.atZone(runCatching { TimetableRegions.timeZone(zone) }.getOrDefault(ZoneId.systemDefault())).toLocalDate()

    /**
     * Re-posts records that are not dismissed, are already due, belong to today in their own zone
     * and are not currently showing. An outcome still unresolved after a reboot is recorded as
     * INTERRUPTED before showing. Retirement is rescheduled because alarms do not survive a
     * reboot.
     */
    fun restoreAfterBoot(context: Context, now: Instant = Instant.now()): List<String> {
        val active = active(context)
        return records(context).filter {
            !it.dismissed && it.at <= now && it.localDate == localToday(it.zoneId, now) && it.notificationId !in active
        }.map { record ->
            val shown = if (record.outcome.unresolved) setOutcome(context, record.key, AzanAudioOutcome.INTERRUPTED) ?: record else record
            show(context, shown)
            SchedulerDiagnostics.record(context, "PRAYER_NOTIFICATION_RESTORED ${record.key} audio=${shown.outcome}", sync = true)
            record.key
        }.also { scheduleRetirement(context, now) }
    }

    /**
     * activeKey excludes the occurrence whose audio is still running. Every other unresolved
     * record becomes INTERRUPTED and is logged, but only those undismissed and dated today are
     * re-posted and returned.
     */
    fun recoverInterrupted(context: Context, now: Instant = Instant.now(), activeKey: String? = null): List<String> =
        records(context).filter { it.outcome.unresolved && it.key != activeKey }.mapNotNull { old ->
            val record = setOutcome(context, old.key, AzanAudioOutcome.INTERRUPTED) ?: return@mapNotNull null
            SchedulerDiagnostics.record(context, "PRAYER_NOTIFICATION_RECOVERED ${old.key} dismissed=${old.dismissed}", sync = true)
            if (!record.dismissed && record.localDate == localToday(record.zoneId, now)) {
                show(context, record)
                old.key
            } else null
        }

    /**
     * A record counts as stale when its date is before today in its own zone. All removals go into
     * one editor and one commit.
     */
    fun retireStale(context: Context, now: Instant = Instant.now()): List<String> = synchronized(lock) {
        val stale = records(context).filter { it.localDate < localToday(it.zoneId, now) }
        if (stale.isEmpty()) return emptyList()
        val editor = prefs(context).edit()
        stale.forEach { manager(context).cancel(it.notificationId); editor.remove(ENTRY + it.key) }
        editor.commit(); SchedulerDiagnostics.record(context, "PRAYER_NOTIFICATION_RETIRED count=${stale.size}", sync = true)
        stale.map { it.key }
    }

    /**
     * Request code 0 and the fixed action give one shared PendingIntent. The FLAG_NO_CREATE lookup
     * therefore finds the same one that FLAG_UPDATE_CURRENT created.
     */
    private fun retirePending(context: Context, flags: Int) = PendingIntent.getBroadcast(
        context, 0,
        Intent(context, PrayerNotificationReceiver::class.java).setAction(ACTION_RETIRE),
        flags or PendingIntent.FLAG_IMMUTABLE,
    )

    /**
     * With no records left, any pending retire alarm is cancelled. Otherwise the alarm targets the
     * start of the day after the later of the newest record's date and today, plus 5 seconds. For
     * a newest record dated day D, checked on day D, it fires at 00:00:05 on D+1 in that record's
     * zone. Setting it again with the same PendingIntent replaces the earlier alarm.
     */
    fun scheduleRetirement(context: Context, now: Instant = Instant.now()) {
        val alarms = context.getSystemService(AlarmManager::class.java)
        val latest = records(context).maxByOrNull { it.at }
        if (latest == null) {
            retirePending(context, PendingIntent.FLAG_NO_CREATE)?.let { alarms.cancel(it); it.cancel() }
            return
        }
        val zone = runCatching { TimetableRegions.timeZone(latest.zoneId) }.getOrDefault(ZoneId.systemDefault())
        val currentDate = now.atZone(zone).toLocalDate()
        val target = maxOf(latest.localDate, currentDate).plusDays(1).atStartOfDay(zone).toInstant().plusSeconds(5)
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target.toEpochMilli(), retirePending(context, PendingIntent.FLAG_UPDATE_CURRENT))
    }
}
