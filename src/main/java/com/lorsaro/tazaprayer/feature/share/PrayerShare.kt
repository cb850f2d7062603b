/*
 * Builds the share model from today's presentation and formats that model as plain text.
 */
package com.lorsaro.tazaprayer.feature.share

import com.lorsaro.tazaprayer.core.designsystem.TodayPresentation
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.model.TimeMarker

/**
 * Maps every TimeMarker in order and uses a dash where today has no time for a marker.
 */
fun prayerShareModel(today: TodayPresentation, language: UiLanguage): PrayerShareModel =
    PrayerShareModel(
        location = today.zone,
        gregorianDate = today.civilDate,
        hijriDate = today.hijriDate,
        language = language,
        prayers = TimeMarker.entries.map { marker ->
            PrayerShareLine(marker, MonthlyTimetable.markerLabel(marker, language), today.times[marker] ?: "—")
        },
    )

fun prayerShareText(model: PrayerShareModel): String {
    // Padding each name to the longest length plus three lines the times up in a column. For
    // example, names of length 4 and 7 are both padded to 10. An empty list gives 0.
    val labelWidth = model.prayers.maxOfOrNull { it.name.length } ?: 0
    return buildList {
        add("TAZA Prayer")
        add(model.location)
        add(model.gregorianDate)
        // A blank Hijri date is left out, and the empty strings become blank separator lines.
        if (model.hijriDate.isNotBlank()) add(model.hijriDate)
        add("")
        model.prayers.forEach { prayer ->
            add(prayer.name.padEnd(labelWidth + 3) + prayer.time)
        }
        add("")
        add("TAZA Prayer")
    }.joinToString("\n")
}
