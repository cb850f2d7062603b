/*
 * Enumerates six prayer scenes, from FAJR through ISHA, in declaration order.
 */
package com.lorsaro.tazaprayer.core.designsystem

enum class PrayerScene { FAJR, SUNRISE, DHUHR, ASR, MAGHRIB, ISHA }
