/*
 * Reads each prayer's audio settings keyed by prayer, and updates one prayer's audible mode or
 * muting.
 */
package com.lorsaro.tazaprayer.core.model

interface PrayerAudioSettingsRepository {
    suspend fun readAll(): Map<PrayerId, PrayerAudioSetting>
    suspend fun setAudibleMode(prayerId: PrayerId, mode: AudibleMode)
    suspend fun setMuted(prayerId: PrayerId, muted: Boolean)
}
