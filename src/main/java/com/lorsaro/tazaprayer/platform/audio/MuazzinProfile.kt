/*
 * Describes one muazzin and checks at construction that each recording sits in the slot matching
 * its variant and that at least one recording exists.
 */
package com.lorsaro.tazaprayer.platform.audio

import com.lorsaro.tazaprayer.core.model.PrayerId

data class MuazzinProfile(
    val id: String,
    val displayName: String,
    val avatar: MuazzinAvatar,
    val standardAzan: Recording?,
    val fajrAzan: Recording?,
    val credit: String,
    val licence: String,
    val sourceUrl: String,
) {
    init {
        require(standardAzan == null || standardAzan.variant == AzanVariant.STANDARD) {
            "$id standardAzan must be a STANDARD recording"
        }
        require(fajrAzan == null || fajrAzan.variant == AzanVariant.FAJR) {
            "$id fajrAzan must be a verified FAJR recording"
        }
        require(standardAzan != null || fajrAzan != null) { "$id has no recording" }
    }

    /**
     * Fajr reads only the Fajr slot and never falls back to the standard recording, so this
     * returns null there.
     */
    fun recordingFor(prayer: PrayerId): Recording? =
        if (prayer == PrayerId.FAJR) fajrAzan else standardAzan

    fun owns(recordingId: String): Boolean =
        standardAzan?.id == recordingId || fajrAzan?.id == recordingId
}
