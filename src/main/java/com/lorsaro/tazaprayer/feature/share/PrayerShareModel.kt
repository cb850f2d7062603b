/*
 * Groups location, Gregorian and Hijri dates, language and prayer lines into one value.
 */
package com.lorsaro.tazaprayer.feature.share

import com.lorsaro.tazaprayer.core.designsystem.UiLanguage

data class PrayerShareModel(
    val location: String,
    val gregorianDate: String,
    val hijriDate: String,
    val language: UiLanguage,
    val prayers: List<PrayerShareLine>
)
