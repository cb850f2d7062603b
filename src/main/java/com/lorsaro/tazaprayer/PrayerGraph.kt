/*
 * Builds the app's shared objects once from a Context: two Room databases, the preference stores,
 * the cached prayer repository and the alarm, reminder and timetable helpers that depend on them.
 * The init block starts two long-lived coroutines on the main dispatcher. Each one reruns
 * reconciliation whenever its combined preference, zone or repository-revision flows emit. The
 * first stops a playing azan that no longer matches settings or stored data, then reconciles
 * alarms and widgets. The second reconciles the Friday reminder. Failures are caught on each
 * emission and written to platformError, so collection keeps going.
 */
package com.lorsaro.tazaprayer

import android.content.Context
import androidx.room.Room
import com.lorsaro.tazaprayer.core.data.AudioPreferences
import com.lorsaro.tazaprayer.core.data.CachedPrayerRepository
import com.lorsaro.tazaprayer.core.data.CountryPrayerSource
import com.lorsaro.tazaprayer.core.data.EstimatedCalendarAdapter
import com.lorsaro.tazaprayer.core.data.FridayReminderPreferences
import com.lorsaro.tazaprayer.core.data.MalaysianZones
import com.lorsaro.tazaprayer.core.data.PrayerDatabase
import com.lorsaro.tazaprayer.core.data.PrayerLogDatabase
import com.lorsaro.tazaprayer.core.data.PrayerLogRepository
import com.lorsaro.tazaprayer.core.data.TasbihPreferences
import com.lorsaro.tazaprayer.core.data.TimetableController
import com.lorsaro.tazaprayer.core.data.TimetableRegions
import com.lorsaro.tazaprayer.core.engine.PrayerEngine
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.platform.alarm.FridayReminderScheduler
import com.lorsaro.tazaprayer.platform.alarm.NativeAzanCoordinator
import com.lorsaro.tazaprayer.platform.audio.AzanService
import com.lorsaro.tazaprayer.widget.WidgetRefreshScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

class PrayerGraph(context: Context) {
    /**
     * SupervisorJob keeps a failure in one child coroutine from cancelling the other.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val db = Room.databaseBuilder(context, PrayerDatabase::class.java, "prayer.db").build()
    val prayerLogDb = Room.databaseBuilder(context, PrayerLogDatabase::class.java, "prayer-log.db").build()
    val prayerLog = PrayerLogRepository(prayerLogDb)
    val preferences = AudioPreferences(context.audioStore)
    val repository = CachedPrayerRepository(db, CountryPrayerSource(), MalaysianZones.names.keys, TimetableRegions::accepts)
    val calendar = EstimatedCalendarAdapter()
    val azan = NativeAzanCoordinator(context, db, preferences)
    val fridayPreferences = FridayReminderPreferences(context.reminderStore)
    val tasbihPreferences = TasbihPreferences(context.tasbihStore)
    val fridayReminder = FridayReminderScheduler(context, repository, preferences, fridayPreferences)
    val timetable = TimetableController(repository, preferences, azan)
    /**
     * Holds the latest reconciliation failure message. It stays null until a failure occurs, and
     * nothing here clears it.
     */
    val platformError = MutableStateFlow<String?>(null)

    init {
        scope.launch {
            // Runs before collection starts, so the first emission already sees migrated
            // preferences. A failed migration is ignored and collection still begins.
            runCatching { preferences.migrateFajrOnlyOnce() }
            // The revision value is discarded. It is combined only so that each repository change
            // triggers another pass.
            combine(preferences.settings, preferences.zone, repository.revision) { s, z, _ -> s to z }.collect { (settings, zone) ->
                runCatching {
                    // Stops the current prayer's audio if that prayer is now muted, if its audible
                    // mode differs from the one playing, or if the zone has changed.
                    AzanService.currentPrayer?.let { current ->
                        if (settings.getValue(current).muted ||
                            settings.getValue(current).lastAudibleMode != AzanService.currentMode ||
                            zone != AzanService.currentZone
                        ) {
                            azan.stopCurrentOccurrence()
                        }
                    }
                    // Stop the playing occurrence once it no longer belongs to the stored timetable
                    AzanService.currentOccurrence?.let { active ->
                        val day = repository.readDay(active.zoneId, active.localDate) as? DataState.Ready<PrayerDay>
                        val activeDay = day?.value
                        if (activeDay == null ||
                            activeDay.dataVersion != active.dataVersion ||
                            PrayerEngine.occurrences(activeDay).none { it == active }
                        ) {
                            azan.stopCurrentOccurrence()
                        }
                    }
                    // Runs on every emission, after any stop above has been issued.
                    azan.reconcile()
                    WidgetRefreshScheduler.refreshAndReschedule(context)
                }.exceptionOrNull()?.let { platformError.value = it.message ?: "Alarm reconciliation failed" }
            }
        }
        scope.launch {
            // The lambda returns Unit. All that matters is that one of the three flows emitted.
            combine(fridayPreferences.state, preferences.zone, repository.revision) { _, _, _ -> }.collect {
                runCatching { fridayReminder.reconcile() }
                    .exceptionOrNull()
                    ?.let { platformError.value = it.message ?: "Friday reminder reconciliation failed" }
            }
        }
    }
}
