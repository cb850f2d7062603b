/*
 * Builds what a prayer-time home-screen widget shows, decides when it must redraw and picks a
 * layout for its size. loadWidgetContent reads language, clock format and Hijri offset from the
 * presentation store, the zone from audio preferences and yesterday, today and tomorrow from the
 * prayer repository. It passes them to buildWidgetData, which returns null when no next prayer
 * exists. A missing zone, an unknown time zone, an unready today or a null build each yield
 * Unavailable. nextRefreshBoundary and nextWidgetRedraw give the next instant the content changes,
 * and widgetLayoutFor maps dp sizes to a layout.
 */
package com.lorsaro.tazaprayer.widget

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.lorsaro.tazaprayer.cleanLocationLabel
import com.lorsaro.tazaprayer.presentationStore
import com.lorsaro.tazaprayer.core.data.AudioPreferences
import com.lorsaro.tazaprayer.core.data.HIJRI_DATE_ADJUSTMENT
import com.lorsaro.tazaprayer.core.data.TimetableRegions
import com.lorsaro.tazaprayer.core.data.readAdjustedHijriRange
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.hijriMonthName
import com.lorsaro.tazaprayer.core.engine.PrayerEngine
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.IslamicCalendarRepository
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.core.model.PrayerOccurrence
import com.lorsaro.tazaprayer.core.model.PrayerRepository
import com.lorsaro.tazaprayer.core.model.TimeMarker
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.first

/**
 * Height bands in dp that widgetLayoutFor checks in rising order: below 64 is slim, below 88 a row
 * layout, below 110 a one-row layout.
 */
internal const val ROW_HEIGHT_DP = 64f
internal const val ONE_ROW_HEIGHT_DP = 110f
internal const val FULL_ROW_HEIGHT_DP = 88f
/**
 * Caps the gap between redraws while a progress indicator is shown.
 */
val PROGRESS_REDRAW_INTERVAL: Duration = Duration.ofMinutes(15)

/**
 * Only BM gets Malay (Malaysia) formatting, and every other language uses UK English.
 */
private fun locale(language: UiLanguage): Locale =
    if (language == UiLanguage.BM) Locale.forLanguageTag("ms-MY") else Locale.UK

private fun gregorianLabel(date: LocalDate, language: UiLanguage): String =
    date.format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", locale(language)))

/**
 * Same as gregorianLabel without the year, for narrow layouts.
 */
private fun gregorianShortLabel(date: LocalDate, language: UiLanguage): String =
    date.format(DateTimeFormatter.ofPattern("EEE, d MMM", locale(language)))

/**
 * Locale.ROOT keeps digits and the AM/PM marker independent of UI language. For 13:05, 12-hour
 * mode gives digits "1:05" and period "PM", while 24-hour mode gives "13:05" and a null period.
 */
fun widgetClock(at: Instant, zone: ZoneId, hour12: Boolean): WidgetClock {
    val local = at.atZone(zone)
    return if (hour12) {
        WidgetClock(
            digits = DateTimeFormatter.ofPattern("h:mm", Locale.ROOT).format(local),
            period = DateTimeFormatter.ofPattern("a", Locale.ROOT).format(local),
        )
    } else {
        WidgetClock(digits = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT).format(local), period = null)
    }
}

internal fun buildWidgetData(
    language: UiLanguage,
    hour12: Boolean,
    locationLabel: String?,
    zone: String,
    timeZone: ZoneId,
    yesterday: PrayerDay?,
    today: PrayerDay,
    tomorrow: PrayerDay?,
    hijriLabel: String,
    now: Instant,
): WidgetPrayerData? {
    val todayDate = now.atZone(timeZone).toLocalDate()
    // Only today and tomorrow are consulted, and a null here means the widget has no data at all.
    val next = PrayerEngine.next(now, zone, today, tomorrow) ?: return null
    // Each day is validated against its expected date, so a wrong or missing day adds nothing.
    // Sorting by instant lets the neighbours of next cross midnight.
    val occurrences =
        (
            occurrencesFor(zone, yesterday, todayDate.minusDays(1)) +
                occurrencesFor(zone, today, todayDate) +
                occurrencesFor(zone, tomorrow, todayDate.plusDays(1))
            ).sortedBy { it.at }
    // Is -1 when next is not among the validated occurrences.
    val nextIndex = occurrences.indexOfFirst { it.at == next.at && it.prayerId == next.prayerId }
    // The prayer before next counts as current only once it has started, and none exists when next
    // is first or not found.
    val current = occurrences.getOrNull(nextIndex - 1)?.takeIf { nextIndex > 0 && it.at <= now }
    // The guard stops nextIndex -1 from picking index 0.
    val following = occurrences.getOrNull(nextIndex + 1)?.takeIf { nextIndex >= 0 }

    // Rows always show today's times, looked up through the TimeMarker of the same name. getValue
    // throws if that marker is absent.
    return WidgetPrayerData(
        language = language,
        locationLabel = locationLabel,
        gregorianDate = gregorianLabel(todayDate, language),
        hijriDate = hijriLabel,
        prayers = PrayerId.entries.map { prayer ->
            WidgetPrayerRow(prayer, today.prayerTimes.getValue(TimeMarker.valueOf(prayer.name)))
        },
        nextPrayer = next.prayerId,
        nextPrayerAt = next.at,
        nextIsTomorrow = next.localDate != todayDate,
        zoneTimeZone = timeZone,
        hour12 = hour12,
        gregorianShort = gregorianShortLabel(todayDate, language),
        previousPrayer = current?.prayerId,
        previousPrayerAt = current?.at,
        followingPrayer = following?.prayerId,
        followingPrayerAt = following?.at,
        renderedAt = now,
    )
}

/**
 * A null day or one where validate throws yields an empty list instead of failing the build.
 */
private fun occurrencesFor(
    zone: String,
    day: PrayerDay?,
    expected: LocalDate,
): List<PrayerOccurrence> = day
    ?.takeIf { runCatching { PrayerEngine.validate(it, zone, expected) }.isSuccess }
    ?.let(PrayerEngine::occurrences)
    .orEmpty()

internal suspend fun loadWidgetContent(
    context: Context,
    repository: PrayerRepository,
    preferences: AudioPreferences,
    calendar: IslamicCalendarRepository,
    now: Instant = Instant.now(),
): WidgetContent {
    // Language and 12/24-hour setting come from the app's presentation store.
    val presentation = context.presentationStore.data.first()
    val mirrored = presentation[stringPreferencesKey("language")]
    // Only the exact string "BM" selects BM, so a missing or other value falls back to EN.
    val language = if (mirrored == "BM") UiLanguage.BM else UiLanguage.EN
    // An unset preference defaults to the 12-hour clock.
    val hour12 = presentation[booleanPreferencesKey("hour12")] ?: true
    val zone = preferences.zone.first()
        ?: return WidgetContent.Unavailable(language)
    val timeZone = runCatching { TimetableRegions.timeZone(zone) }.getOrNull()
        ?: return WidgetContent.Unavailable(language)
    val today = now.atZone(timeZone).toLocalDate()
    // Only today is required, and yesterday and tomorrow become null unless Ready.
    val todayDay = (repository.readDay(zone, today) as? DataState.Ready)?.value
        ?: return WidgetContent.Unavailable(language)
    val tomorrowDay = (repository.readDay(zone, today.plusDays(1)) as? DataState.Ready)?.value
    val yesterdayDay = (repository.readDay(zone, today.minusDays(1)) as? DataState.Ready)?.value
    // A failing label lookup leaves the label null rather than making the widget unavailable.
    val locationLabel = runCatching { cleanLocationLabel(context, zone, language) }.getOrNull()
    val hijriOffset = presentation[HIJRI_DATE_ADJUSTMENT] ?: 0
    // Produces "day month yearH" with the stored offset, default 0, and an empty string when the
    // calendar is not ready.
    val hijri = (readAdjustedHijriRange(calendar, today, today, hijriOffset) as? DataState.Ready)?.value?.firstOrNull()?.let {
        "${it.hijriDate.day} ${hijriMonthName(it.hijriDate.month, language)} ${it.hijriDate.year}H"
    }.orEmpty()
    val data = buildWidgetData(
        language = language,
        hour12 = hour12,
        locationLabel = locationLabel,
        zone = zone,
        timeZone = timeZone,
        yesterday = yesterdayDay,
        today = todayDay,
        tomorrow = tomorrowDay,
        hijriLabel = hijri,
        now = now,
    ) ?: return WidgetContent.Unavailable(language)
    return WidgetContent.Ready(data)
}

/**
 * Returns the earlier of the next prayer and the next local midnight, or null for an unknown zone.
 * At 23:30 with next prayer at 05:00, midnight wins.
 */
fun nextRefreshBoundary(
    now: Instant,
    zone: String,
    today: PrayerDay?,
    tomorrow: PrayerDay?,
): Instant? {
    val timeZone = runCatching { TimetableRegions.timeZone(zone) }.getOrNull() ?: return null
    val nextMidnight = now.atZone(timeZone).toLocalDate().plusDays(1).atStartOfDay(timeZone).toInstant()
    return listOfNotNull(PrayerEngine.next(now, zone, today, tomorrow)?.at, nextMidnight).minOrNull()
}

fun nextWidgetRedraw(
    now: Instant,
    contentBoundary: Instant?,
    showsProgress: Boolean,
): Instant? {
    // No content boundary means no redraw is scheduled.
    if (contentBoundary == null) return null
    // With a boundary 40 minutes away and progress shown, the redraw comes after 15 minutes.
    return if (showsProgress) minOf(contentBoundary, now.plus(PROGRESS_REDRAW_INTERVAL)) else contentBoundary
}

/** Picks the widget layout from its rendered size; every size maps to exactly one layout. */
internal fun widgetLayoutFor(widthDp: Float, heightDp: Float): WidgetLayout = when {
    // Height bands are tested first and width second inside each. For example, 200×100 dp falls in
    // the 88–110 band below 240 width, giving COMPACT_ROW.
    heightDp < ROW_HEIGHT_DP && widthDp >= 240f -> WidgetLayout.SLIM_WIDE
    heightDp < ROW_HEIGHT_DP && widthDp >= 170f -> WidgetLayout.SLIM_MEDIUM
    heightDp < ROW_HEIGHT_DP -> WidgetLayout.SLIM_COMPACT
    heightDp < FULL_ROW_HEIGHT_DP && widthDp >= 240f -> WidgetLayout.ROW_WIDE
    heightDp < FULL_ROW_HEIGHT_DP -> WidgetLayout.ROW_COMPACT
    heightDp < ONE_ROW_HEIGHT_DP && widthDp >= 240f -> WidgetLayout.WIDE_ROW
    heightDp < ONE_ROW_HEIGHT_DP -> WidgetLayout.COMPACT_ROW
    // From here on every height is at least 110, and heights of 220 or more pick among the tall
    // layouts.
    heightDp >= 300f && widthDp >= 240f -> WidgetLayout.LARGE_LIST
    heightDp >= 220f && widthDp >= 240f -> WidgetLayout.LARGE
    heightDp >= 220f && widthDp >= 170f -> WidgetLayout.TALL
    heightDp >= 220f -> WidgetLayout.TALL_NARROW
    heightDp >= 150f && widthDp >= 240f -> WidgetLayout.MEDIUM_SPLIT
    heightDp >= 150f && widthDp >= 170f -> WidgetLayout.MEDIUM
    // What remains is 110 up to 150 in height, split only by width.
    widthDp >= 240f -> WidgetLayout.MEDIUM_WIDE
    else -> WidgetLayout.COMPACT
}
