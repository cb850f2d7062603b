package com.lorsaro.tazaprayer.platform.audio

import com.lorsaro.tazaprayer.core.model.PrayerId

/**
 * The catalogue of Azan recordings, and the one rule that decides which may play.
 *
 * Standard Azan may only be a standard Azan; Fajr may only be a Fajr call.
 */
object AzanRecording {

    /** The recording used when a prayer has nothing chosen of its own. */
    const val DEFAULT_STANDARD: String = "masjidil_haram"
    /**
     * The dawn default; resource() throws if either default id is missing from the catalogue.
     */
    const val DEFAULT_FAJR: String = "idris_fajr"

    /** The integrity digest recorded for the clips. */
    const val sha256: String = "9607d54fa64fe14c299ab7a26562cb17a8326d6f04eb893e3d60af3fce164776"

    /** Every recording, drawn from the muezzin catalogue so there is a single source of truth. */
    val recordings: List<Recording>
        get() = MuazzinCatalogue.profiles.flatMap { listOfNotNull(it.standardAzan, it.fajrAzan) }

    /**
     * Linear scan of a list rebuilt from the catalogue on each call. With duplicate ids the first
     * wins, and an unknown id gives null.
     */
    fun find(id: String): Recording? = recordings.firstOrNull { it.id == id }

    /** The call a given prayer is entitled to. Only Fajr takes the dawn call. */
    fun variantFor(prayer: PrayerId): AzanVariant =
        if (prayer == PrayerId.FAJR) AzanVariant.FAJR else AzanVariant.STANDARD

    /**
     * True when [id] is a known recording of the call [prayer] needs.
     *
     * This is the hard rule stated in code: a standard Azan with Fajr selected is refused, a Fajr
     * call for any other prayer is refused, and anything that is not a known recording is refused.
     */
    fun allowed(id: String, prayer: PrayerId): Boolean =
        find(id)?.variant == variantFor(prayer)

    /** The recording a prayer falls back to: the standard default for the day, the Fajr default at dawn. */
    fun defaultFor(prayer: PrayerId): String =
        if (prayer == PrayerId.FAJR) DEFAULT_FAJR else DEFAULT_STANDARD

    /** The pickable recordings for [prayer], in catalogue order. */
    fun choices(prayer: PrayerId): List<Recording> =
        recordings.filter { it.variant == variantFor(prayer) }

    /** The raw resource of the default recording for [prayer]. */
    fun resource(prayer: PrayerId): Int =
        checkNotNull(find(defaultFor(prayer))).resource

    /**
     * The recording id actually in force: the stored one when it is not a known recording here or
     * when it is entitled, otherwise the default.
     * This is what keeps a standard Azan selected for Fajr from ever playing.
     */
    fun effectiveId(prayer: PrayerId, stored: String?): String = when {
        // Nothing stored means nothing chosen, so the prayer's default applies.
        stored == null -> defaultFor(prayer)
        // For example, a known standard recording stored for Fajr fails allowed() and falls to
        // DEFAULT_FAJR. An id unknown to this catalogue is passed through as stored.
        find(stored) == null || allowed(stored, prayer) -> stored
        else -> defaultFor(prayer)
    }
}
