/*
 * Names the five daily prayers, used to key per-prayer audio settings.
 */
package com.lorsaro.tazaprayer.core.model

enum class PrayerId { FAJR, DHUHR, ASR, MAGHRIB, ISHA }
