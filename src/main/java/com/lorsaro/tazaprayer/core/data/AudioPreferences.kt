package com.lorsaro.tazaprayer.core.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.lorsaro.tazaprayer.core.model.AudibleMode
import com.lorsaro.tazaprayer.core.model.PrayerAudioSetting
import com.lorsaro.tazaprayer.core.model.PrayerAudioSettingsRepository
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.platform.audio.AzanRecording
import com.lorsaro.tazaprayer.platform.audio.AzanVariant
import com.lorsaro.tazaprayer.platform.audio.GlobalMuazzinPlan
import com.lorsaro.tazaprayer.platform.audio.MuazzinCatalogue

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Preferences for prayer alerting/audio. */
class AudioPreferences(
    private val store: DataStore<Preferences>,
) : PrayerAudioSettingsRepository {

    val settings: Flow<Map<PrayerId, PrayerAudioSetting>> =
        store.data.map { prefs ->
            // Decode defensively. An invalid persisted value must behave like absence and
            // recover to the default, never crash.
            PrayerId.entries.associateWith { prayer ->
                PrayerAudioSetting(
                    prayerId = prayer,
                    muted = prefs[booleanPreferencesKey("mute_${prayer.name}")] ?: true,
                    lastAudibleMode =
                        prefs[stringPreferencesKey("mode_${prayer.name}")]
                            ?.let { name -> runCatching { AudibleMode.valueOf(name) }.getOrNull() }
                            ?: AudibleMode.FULL_AZAN,
                    silentNotificationEnabled = false,
                    recordingId = AzanRecording.effectiveId(prayer, prefs[stringPreferencesKey("voice_${prayer.name}")]),
                )
            }
        }

    override suspend fun readAll(): Map<PrayerId, PrayerAudioSetting> = settings.first()

    override suspend fun setMuted(
        prayerId: PrayerId,
        muted: Boolean,
    ) {
        store.edit { it[booleanPreferencesKey("mute_${prayerId.name}")] = muted }
    }

    override suspend fun setAudibleMode(
        prayerId: PrayerId,
        mode: AudibleMode,
    ) {
        // The key pattern must match the one read in settings, or the write is never seen.
        store.edit { it[stringPreferencesKey("mode_${prayerId.name}")] = mode.name }
    }

    /** The selected zone, or null until chosen. */
    val zone: Flow<String?> = store.data.map { it[stringPreferencesKey("zone")] }

    // ── Azan recording. ──────────────────────

    /**
     * Selects a specific recording for a prayer — the manual override. Validates the recording
     * against the prayer's Azan variant, so an invalid selection is never persisted.
     */
    suspend fun selectRecording(
        prayerId: PrayerId,
        recordingId: String,
    ) {
        // A rejected recording throws IllegalArgumentException and the stored selection stays as
        // it was.
        require(AzanRecording.allowed(recordingId, prayerId)) {
            "$recordingId is not a ${AzanRecording.variantFor(prayerId)} Azan"
        }
        store.edit { it[stringPreferencesKey("voice_${prayerId.name}")] = recordingId }
    }

    /**
     * "Apply to all prayers": writes the recording the catalogue plans for each prayer of the
     * given profile. Each assignment is validated first, and the whole operation is one
     * atomic `edit`.
     */
    suspend fun applyMuazzinToAll(profileId: String): GlobalMuazzinPlan {
        // An unknown profile id throws IllegalArgumentException before any plan is made.
        val profile =
            requireNotNull(MuazzinCatalogue.find(profileId)) {
                "Unknown Muazzin $profileId"
            }
        val plan = MuazzinCatalogue.planApplyToAll(profile)
        // Every assignment is checked before the edit starts, so one rejected recording throws and
        // nothing is written.
        plan.assignments.forEach { (prayer, recordingId) ->
            check(AzanRecording.allowed(recordingId, prayer))
        }
        store.edit { prefs ->
            plan.assignments.forEach { (prayer, recordingId) ->
                prefs[stringPreferencesKey("voice_${prayer.name}")] = recordingId
            }
        }
        return plan
    }

    /**
     * The one-time Fajr recording migration. One-shot by a versioned guard flag, so a Fajr
     * selection made after the migration is never overwritten. Rewrites only a Fajr slot holding
     * a `standard` variant recording. Returns whether it changed a stored selection.
     */
    suspend fun migrateFajrOnlyOnce(): Boolean {
        var changed = false
        // The guard flag is written in the same edit as the rewrite, so both land together; the
        // flag is set even when the slot is empty or holds another variant, so this runs once.
        store.edit { prefs ->
            if (prefs[FAJR_ONLY_MIGRATED] == true) return@edit
            val slot = stringPreferencesKey("voice_FAJR")
            // An id that AzanRecording.find does not know yields null here, so such a slot is left
            // untouched.
            val stored = prefs[slot]?.let { AzanRecording.find(it)?.variant }
            if (stored == AzanVariant.STANDARD) {
                prefs[slot] = AzanRecording.DEFAULT_FAJR
                changed = true
            }
            prefs[FAJR_ONLY_MIGRATED] = true
        }
        return changed
    }

    /** Writes the selected zone. */
    suspend fun selectZone(zone: String) {
        store.edit { it[stringPreferencesKey("zone")] = zone }
    }

    companion object {
        /** Versioned one-shot flag for the Fajr-only migration. */
        val FAJR_ONLY_MIGRATED = booleanPreferencesKey("migration_fajr_only_v2")
    }
}
