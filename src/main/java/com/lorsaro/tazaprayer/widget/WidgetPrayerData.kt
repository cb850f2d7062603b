package com.lorsaro.tazaprayer.widget

import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.model.PrayerId
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * Everything a widget needs to render, already localized and pre-formatted.
 */
internal data class WidgetPrayerData(
    val language: UiLanguage,
    val locationLabel: String?,
    val gregorianDate: String,
    val hijriDate: String,
    val prayers: List<WidgetPrayerRow>,
    val nextPrayer: PrayerId,
    val nextPrayerAt: Instant,
    /** True when [nextPrayer] falls on the following day. */
    val nextIsTomorrow: Boolean,
    val zoneTimeZone: ZoneId,
    /** Whether times are shown in 12-hour format. */
    val hour12: Boolean = true,
    /** Compact form of the Gregorian date; defaults to [gregorianDate]. */
    val gregorianShort: String = gregorianDate,
    /** Prayer before [nextPrayer]; together with [previousPrayerAt] drives [progress]. */
    val previousPrayer: PrayerId? = null,
    val previousPrayerAt: Instant? = null,
    /** Prayer after [nextPrayer], if any. */
    val followingPrayer: PrayerId? = null,
    val followingPrayerAt: Instant? = null,
    /** Time this data was captured — the "now" used by [progress]. */
    val renderedAt: Instant = Instant.now(),
) {
    /**
     * 0f at [previousPrayerAt], 1f at [nextPrayerAt]; null without a previous
     * prayer or when the span is not positive.
     */
    val progress: Float?
        get() {
            // Without a previous prayer there is no start to measure from, so progress is left
            // undefined rather than guessed.
            val start = previousPrayerAt ?: return null
            val span = Duration.between(start, nextPrayerAt).toMillis()
            // A zero or negative span would divide by zero or flip the ratio's sign, so those
            // cases give null.
            if (span <= 0L) return null
            val elapsed = Duration.between(start, renderedAt).toMillis()
            // Example: previous 12:00, next 15:00, rendered 13:30 gives 5,400,000 / 10,800,000 =
            // 0.5. A capture time outside the span clamps to 0 or 1.
            return (elapsed.toFloat() / span).coerceIn(0f, 1f)
        }
}
