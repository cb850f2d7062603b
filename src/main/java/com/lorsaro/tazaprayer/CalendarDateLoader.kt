/*
 * Moves the prayer screen to a chosen date only if the repository holds a ready timetable for that
 * zone and day. Otherwise it posts a bilingual unavailable message.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState
import com.lorsaro.tazaprayer.core.data.JapanSelection
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.core.model.DataState
import java.time.LocalDate

/**
 * Only zones that JapanSelection.parse accepts get a one-day refresh, with start and end both set
 * to the date, before the second readDay. Other zones use only what is already stored.
 */
internal suspend fun loadCalendarDate(
    zone: String,
    graph: PrayerGraph,
    date: LocalDate,
    onPrayerDate: (LocalDate) -> Unit,
    language: UiLanguage,
    message: MutableState<String?>,
) { if (JapanSelection.parse(zone) != null && graph.repository.readDay(zone, date) !is DataState.Ready) graph.repository.refresh(zone, date, date); if (graph.repository.readDay(zone, date) is DataState.Ready) onPrayerDate(date) else message.value = language.copy("Jadual solat tarikh ini belum tersedia.", "Prayer timetable for this date is unavailable.") }
