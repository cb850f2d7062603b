/*
 * Pairs a date with its completed prayers; the Set holds each prayer once.
 */
package com.lorsaro.tazaprayer.core.data

import com.lorsaro.tazaprayer.core.model.PrayerId
import java.time.LocalDate

data class PrayerLogDay(val localDate: LocalDate, val completedPrayers: Set<PrayerId>)
