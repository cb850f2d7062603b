/*
 * Builds a prayer timetable for one Hijri month. hijriMonthDays picks a complete month around an
 * anchor date, and model joins those days with prayer times into formatted rows. The other helpers
 * supply localized labels, date ranges and an export file name: BM selects Malay and any other
 * language selects British English. Rather than return a partial table, hijriMonthDays and model
 * return null when data is missing or inconsistent.
 */
package com.lorsaro.tazaprayer.feature.share

import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.core.designsystem.hijriMonthName
import com.lorsaro.tazaprayer.core.designsystem.prayerName
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.model.IslamicCalendarDay
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.core.model.TimeMarker

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object MonthlyTimetable {
    /**
     * Locale.ROOT keeps digits and the AM/PM marker the same in every UI language, giving 5:42 AM
     * or 05:42.
     */
    fun timePattern(hour12: Boolean): DateTimeFormatter =
        DateTimeFormatter.ofPattern(if (hour12) "h:mm a" else "HH:mm", Locale.ROOT)

    fun locale(language: UiLanguage): Locale =
        if (language == UiLanguage.BM) Locale.forLanguageTag("ms-MY") else Locale.UK

    /**
     * The date column comes first, then one header per marker in enum order, for seven in all.
     */
    fun columns(language: UiLanguage): List<String> = listOf(language.copy("Tarikh", "Date")) +
        TimeMarker.entries.map { marker -> markerLabel(marker, language) }

    fun markerLabel(marker: TimeMarker, language: UiLanguage): String =
        if (marker == TimeMarker.SUNRISE) {
            language.copy("Syuruk", "Sunrise")
        } else {
            // Each marker except SUNRISE needs a PrayerId with the same name, or valueOf throws
            // IllegalArgumentException.
            prayerName(PrayerId.valueOf(marker.name), language)
        }

    fun disclaimer(language: UiLanguage): String = language.copy(
        "Untuk rujukan peribadi. Sila semak dengan masjid setempat jika perlu.",
        "For personal reference. Please verify with your local mosque where appropriate.",
    )

    fun unavailableMessage(language: UiLanguage): String = language.copy(
        "Jadual waktu solat untuk bulan ini belum tersedia.",
        "Prayer timetable for this month is not available yet.",
    )

    fun hijriTitle(year: Int, month: Int, language: UiLanguage): String =
        "${hijriMonthName(month, language)} $year ${language.copy("H", "AH")}"

    fun gregorianRange(first: LocalDate, last: LocalDate, language: UiLanguage): String {
        val locale = locale(language)
        val full = DateTimeFormatter.ofPattern("d MMMM yyyy", locale)
        val monthName = DateTimeFormatter.ofPattern("MMMM", locale)
        // There are three shapes: 1 – 29 March plus the year; 12 March – 10 April plus the year;
        // or two full dates when the years differ. Month names go through cap so their first
        // letter is title case.
        return when {
            first.year == last.year && first.month == last.month ->
                "${first.dayOfMonth} – ${last.dayOfMonth} ${cap(monthName.format(first), locale)} ${first.year}"
            first.year == last.year ->
                "${first.dayOfMonth} ${cap(monthName.format(first), locale)} – " +
                    "${last.dayOfMonth} ${cap(monthName.format(last), locale)} ${first.year}"
            else -> "${cap(full.format(first), locale)} – ${cap(full.format(last), locale)}"
        }
    }

    // Hijri day and month name, followed by the Gregorian date without abbreviation dots.
    fun dateLabel(day: IslamicCalendarDay, language: UiLanguage): String {
        val gregorian = cap(
            DateTimeFormatter.ofPattern("d MMM yyyy", locale(language)).format(day.gregorianDate),
            locale(language),
        ).replace(".", "")
        return "${day.hijriDate.day} ${hijriMonthName(day.hijriDate.month, language)} ($gregorian)"
    }

    /**
     * Returns the anchor's Hijri month only when it is whole: days 1 to N with N equal to 29 or
     * 30, on consecutive Gregorian dates, with a day of another month present on each side. In any
     * other case it returns null.
     */
    fun hijriMonthDays(days: List<IslamicCalendarDay>, anchor: LocalDate): List<IslamicCalendarDay>? {
        // When Gregorian dates repeat, the last entry wins here, but the filter below keeps every
        // copy.
        val byDate = days.associateBy(IslamicCalendarDay::gregorianDate)
        val target = byDate[anchor] ?: return null
        fun sameMonth(day: IslamicCalendarDay): Boolean =
            day.hijriDate.year == target.hijriDate.year && day.hijriDate.month == target.hijriDate.month
        val month = days.filter(::sameMonth).sortedBy(IslamicCalendarDay::gregorianDate)
        // If a date repeats or a day number is duplicated, the size check or the loop below fails.
        if (month.isEmpty() || month.first().hijriDate.day != 1 || month.size !in 29..30) return null
        // For a 30-day month, index 0 must be day 1 and index 29 must be day 30, and each date
        // must fall one day after the one before.
        month.forEachIndexed { index, day ->
            if (day.hijriDate.day != index + 1) return null
            if (index > 0 && day.gregorianDate != month[index - 1].gregorianDate.plusDays(1)) return null
        }
        // Both neighbouring days must be loaded and must belong to another month, so the month is
        // not cut off at either edge of the loaded days.
        val before = byDate[month.first().gregorianDate.minusDays(1)] ?: return null
        val after = byDate[month.last().gregorianDate.plusDays(1)] ?: return null
        if (sameMonth(before) || sameMonth(after)) return null
        return month
    }

    /**
     * Maps each given day to a row in the same order. It returns null for an empty list, or when
     * any day has no prayer data or lacks exactly the six markers.
     */
    fun model(
        monthDays: List<IslamicCalendarDay>,
        location: String,
        prayerDays: List<PrayerDay>,
        language: UiLanguage,
        hour12: Boolean,
    ): MonthlyTimetableModel? {
        if (monthDays.isEmpty()) return null
        // A later PrayerDay for the same date replaces an earlier one.
        val byDate = prayerDays.associateBy(PrayerDay::localDate)
        val pattern = timePattern(hour12)
        val rows = monthDays.map { day ->
            val prayer = byDate[day.gregorianDate] ?: return null
            // Set equality rejects both missing and extra markers, so getValue below cannot throw.
            if (prayer.prayerTimes.keys != TimeMarker.entries.toSet()) return null
            MonthlyTimetableRow(
                hijriYear = day.hijriDate.year,
                hijriMonth = day.hijriDate.month,
                hijriDay = day.hijriDate.day,
                date = day.gregorianDate,
                dateLabel = dateLabel(day, language),
                times = TimeMarker.entries.associateWith { marker ->
                    pattern.format(prayer.prayerTimes.getValue(marker).atZone(prayer.zoneTimeZone))
                },
            )
        }
        // Year, month and title are taken from the first day only.
        val first = monthDays.first().hijriDate
        return MonthlyTimetableModel(
            hijriYear = first.year,
            hijriMonth = first.month,
            location = location,
            title = hijriTitle(first.year, first.month, language),
            gregorianRange = gregorianRange(rows.first().date, rows.last().date, language),
            language = language,
            hour12 = hour12,
            rows = rows,
            sourceLabel = byDate.getValue(rows.first().date).source.attribution,
        )
    }

    /**
     * Uses the calendar date when the calendar is selected and the chosen date otherwise, falling
     * back to today when that pick is null.
     */
    fun visibleAnchor(
        calendarSelected: Boolean,
        calendarDate: LocalDate?,
        chosenDate: LocalDate?,
        today: LocalDate,
    ): LocalDate = if (calendarSelected) calendarDate ?: today else chosenDate ?: today

    /**
     * For location "Kuala Lumpur, Selangor" and year 1446 this gives
     * TAZA-Prayer-Kuala-Lumpur-<month>-1446H.
     */
    fun fileStem(location: String, hijriYear: Int, hijriMonth: Int, language: UiLanguage): String {
        // Drops non-ASCII characters, turns each run of other symbols or spaces into one hyphen,
        // trims hyphens at the edges, then keeps at most 40 characters.
        fun ascii(value: String): String = value.filter { it.code < 128 }
            .trim()
            .replace(Regex("[^A-Za-z0-9]+"), "-")
            .trim('-')
            .take(40)
        // Only the text before the first comma counts, and a blank result falls back to Timetable.
        val place = ascii(location.substringBefore(',')).ifBlank { "Timetable" }
        val month = ascii(hijriMonthName(hijriMonth, language)).ifBlank { "Month" }
        return "TAZA-Prayer-$place-$month-${hijriYear}H"
    }

    /**
     * Title-cases only the first character using the locale's rules and leaves the rest unchanged.
     */
    private fun cap(value: String, locale: Locale): String =
        value.replaceFirstChar { character -> character.titlecase(locale) }
}
