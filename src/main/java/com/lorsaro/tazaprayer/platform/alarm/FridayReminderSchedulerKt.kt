/*
 * Picks the earliest Friday reminder still in the future, using only days for the selected zone
 * from today onward, with the reminder placed leadMinutes before that day's Dhuhr.
 */
@file:JvmName("FridayReminderSchedulerKt")

package com.lorsaro.tazaprayer.platform.alarm

import com.lorsaro.tazaprayer.core.data.FridayReminderPreferences
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.TimeMarker
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId

fun nextFridayReminder(
    enabled: Boolean,
    now: Instant,
    selectedZone: String,
    prayerTimeZone: ZoneId,
    leadMinutes: Int,
    days: List<PrayerDay>,
): FridayReminderPlan? {
    // A lead outside the supported set yields no plan, so the caller cancels instead of arming.
    if (!enabled || leadMinutes !in FridayReminderPreferences.supportedLeadMinutes) return null
    val today = now.atZone(prayerTimeZone).toLocalDate()
    // For example, if it is Friday 12:00 and Dhuhr is at 12:40, a lead of 30 gives 12:10, which is
    // kept. A lead of 45 gives 11:55, which is not after now, so a later Friday in days is chosen.
    return days.asSequence()
        .filter { it.zoneId == selectedZone && !it.localDate.isBefore(today) }
        .filter { it.localDate.dayOfWeek == DayOfWeek.FRIDAY }
        .mapNotNull { day -> day.toReminderPlan(selectedZone, leadMinutes) }
        .filter { it.reminderAt > now }
        .minByOrNull { it.reminderAt }
}

private fun PrayerDay.toReminderPlan(selectedZone: String, leadMinutes: Int): FridayReminderPlan? {
    // A day without a Dhuhr time produces no plan and is skipped.
    val prayerAt = prayerTimes[TimeMarker.DHUHR] ?: return null
    return FridayReminderPlan(
        zoneId = selectedZone,
        prayerDate = localDate,
        dhuhrAt = prayerAt,
        reminderAt = prayerAt.minusSeconds(leadMinutes * 60L),
        leadMinutes = leadMinutes,
    )
}
