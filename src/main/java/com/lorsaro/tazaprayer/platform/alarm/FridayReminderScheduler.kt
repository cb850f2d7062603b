/*
 * Keeps at most one alarm armed for a reminder before Friday Dhuhr. The alarm is built from the
 * stored reminder settings, the selected timetable zone and the repository's prayer days.
 * reconcile runs under a mutex: it reads the settings, loads the Friday days, asks
 * nextFridayReminder for a plan, and then either cancels or re-arms. A private SharedPreferences
 * registry stores a marker for the armed plan, so repeated calls with an unchanged plan do
 * nothing. cancel and reconcile build the same PendingIntent, so a cancel always targets the alarm
 * that reconcile armed.
 */
package com.lorsaro.tazaprayer.platform.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.lorsaro.tazaprayer.core.data.AudioPreferences
import com.lorsaro.tazaprayer.core.data.FridayReminderPreferences
import com.lorsaro.tazaprayer.core.data.TimetableRegions
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.PrayerRepository
import java.time.Clock
import java.time.DayOfWeek
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FridayReminderScheduler(
    private val context: Context,
    private val repository: PrayerRepository,
    private val prayerPreferences: AudioPreferences,
    private val reminderPreferences: FridayReminderPreferences,
    private val clock: Clock = Clock.systemUTC(),
) {
    private val alarmManager = context.getSystemService(AlarmManager::class.java)
    private val registry: SharedPreferences = context.getSharedPreferences(REGISTRY, Context.MODE_PRIVATE)
    /**
     * Serialises reconcile calls so that two runs cannot interleave their cancel, arm and registry
     * writes.
     */
    private val lock = Mutex()

    suspend fun reconcile(forceRearm: Boolean = false) {
        lock.withLock {
            val preferences = reminderPreferences.read()
            val zoneId = prayerPreferences.zone.first()
            // A disabled reminder, a missing zone or a zone that TimetableRegions rejects all
            // clear any armed alarm and the stored marker.
            if (!preferences.enabled || zoneId == null || !TimetableRegions.accepts(zoneId)) {
                cancel()
                return
            }
            val prayerZone = TimetableRegions.timeZone(zoneId)
            val now = clock.instant()
            // The date is taken in the prayer zone, not UTC, so the Friday filter follows the
            // local calendar.
            val today = now.atZone(prayerZone).toLocalDate()
            // Only the Fridays in the coming nine days are loaded from the repository.
            val days = (0L..8L).map { offset -> today.plusDays(offset) }
                .filter { it.dayOfWeek == DayOfWeek.FRIDAY }
                .mapNotNull { date ->
                    repository.readDay(zoneId, date).let { it as? DataState.Ready }?.value
                }
            // enabled is passed as true because the disabled case has already returned. Days not
            // in DataState.Ready were dropped, so missing data can leave no usable Friday.
            val plan = nextFridayReminder(
                enabled = true,
                now = now,
                selectedZone = zoneId,
                prayerTimeZone = prayerZone,
                leadMinutes = preferences.leadMinutes,
                days = days,
            )
            // A null plan, for example when this Friday's reminder time has passed and next Friday
            // is not loaded, removes any stale alarm.
            if (plan == null) {
                cancel()
                return
            }
            // The marker covers zone, date, reminder instant and lead, so changing the lead from
            // 30 to 15 minutes changes the marker and forces a re-arm.
            val marker = "${plan.zoneId}|${plan.prayerDate}|${plan.reminderAt}|${plan.leadMinutes}"
            // forceRearm re-arms even when the stored marker matches the new plan.
            if (!forceRearm && registry.getString(SCHEDULED, null) == marker) return
            val intent = pendingIntent()
            // The old alarm and marker are cleared before arming. If arming then fails, the
            // registry shows nothing scheduled and the next reconcile tries again.
            alarmManager.cancel(intent)
            registry.edit().remove(SCHEDULED).commit()
            // Exceptions from setAndAllowWhileIdle are swallowed, and the marker is written only
            // when the call succeeds.
            runCatching {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    plan.reminderAt.toEpochMilli(),
                    intent,
                )
            }.onSuccess {
                registry.edit().putString(SCHEDULED, marker).commit()
            }
        }
    }

    fun cancel() {
        alarmManager.cancel(pendingIntent())
        registry.edit().remove(SCHEDULED).commit()
    }

    /**
     * The same request code, action and data give the same PendingIntent identity, which is what
     * lets AlarmManager.cancel match the armed alarm.
     */
    private fun pendingIntent(): PendingIntent = PendingIntent.getBroadcast(
        context,
        REQUEST,
        Intent(context, FridayReminderReceiver::class.java)
            .setAction(FridayReminderReceiver.ACTION_FIRE)
            .setData(Uri.parse("taza-friday://preparation")),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    companion object {
        private const val REGISTRY = "pending_friday_reminder"
        private const val SCHEDULED = "scheduled"
        private const val REQUEST = 4_901
    }
}
