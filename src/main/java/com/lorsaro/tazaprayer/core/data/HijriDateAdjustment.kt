/*
 * Stores a Hijri day offset under one preferences key and applies it when reading calendar days,
 * clamped to at most one day either way.
 */
package com.lorsaro.tazaprayer.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.IslamicCalendarDay
import com.lorsaro.tazaprayer.core.model.IslamicCalendarRepository
import java.time.LocalDate

val HIJRI_DATE_ADJUSTMENT: Preferences.Key<Int> = intPreferencesKey("hijri_date_adjustment_days")

/**
 * Out-of-range values are clamped rather than rejected, so 5 becomes 1, -3 becomes -1 and 0 leaves
 * dates unshifted.
 */
fun normalizedHijriAdjustment(days: Int): Int = days.coerceIn(-1, 1)

// Reads the range shifted by the adjustment, then maps the returned days back onto the requested dates.
suspend fun readAdjustedHijriRange(repository: IslamicCalendarRepository,
                                   from: LocalDate, through: LocalDate,
                                   adjustmentDays: Int): DataState<List<IslamicCalendarDay>> {
    val delta = normalizedHijriAdjustment(adjustmentDays).toLong()
    // With an adjustment of 1 the repository is asked for from+1 through through+1, and each
    // returned day is moved back one day; Unavailable and PermissionDenied carry no days and are
    // returned unchanged.
    return when (val result = repository.readRange(from.plusDays(delta), through.plusDays(delta))) {
        is DataState.Ready -> DataState.Ready(result.value.remapDays(delta))
        is DataState.Stale -> DataState.Stale(result.lastKnown.remapDays(delta), result.reason)
        is DataState.Unavailable, is DataState.PermissionDenied -> result
        DataState.Loading -> DataState.Loading
    }
}

/**
 * All three dates move by the same delta, so under delta 1 a row whose gregorianDate is the 2nd
 * becomes the 1st and its validity window shifts with it.
 */
private fun List<IslamicCalendarDay>.remapDays(delta: Long) = map {
    it.copy(gregorianDate = it.gregorianDate.minusDays(delta),
        validFrom = it.validFrom.minusDays(delta),
        validTo = it.validTo.minusDays(delta))
}
