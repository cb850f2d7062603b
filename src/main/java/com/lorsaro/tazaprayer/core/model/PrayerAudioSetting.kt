/*
 * Holds one prayer's audio state; recordingId defaults to one recording for Fajr and another for
 * every other prayer.
 */
package com.lorsaro.tazaprayer.core.model

data class PrayerAudioSetting(
    val prayerId: PrayerId,
    val muted: Boolean,
    val lastAudibleMode: AudibleMode,
    val silentNotificationEnabled: Boolean,
    val recordingId: String = if (prayerId == PrayerId.FAJR) "idris_fajr" else "masjidil_haram",
)
