/*
 * Pairs a time marker with a prayer name and its time as text.
 */
package com.lorsaro.tazaprayer.feature.share

import com.lorsaro.tazaprayer.core.model.TimeMarker

data class PrayerShareLine(
    val marker: TimeMarker,
    val name: String,
    val time: String
)
