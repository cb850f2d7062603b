/*
 * Pairs a prayer with its instant, as one entry of WidgetPrayerData's prayers list.
 */
package com.lorsaro.tazaprayer.widget

import com.lorsaro.tazaprayer.core.model.PrayerId
import java.time.Instant

internal data class WidgetPrayerRow(
    val prayerId: PrayerId,
    val at: Instant,
)
