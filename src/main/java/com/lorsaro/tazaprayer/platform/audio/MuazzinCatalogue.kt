/*
 * Holds a fixed, ordered list of muazzin profiles and answers lookups over it. Each profile pairs
 * artwork and credit details with a standard recording, a Fajr recording, or both. Every lookup
 * takes an optional catalogue that defaults to the built-in list, scans it in order and returns
 * the first match. planApplyToAll turns one profile into per-prayer recording ids.
 * commonStandardProfile works the other way: it recovers the profile when every non-Fajr prayer
 * holds the same standard id.
 */
package com.lorsaro.tazaprayer.platform.audio

import com.lorsaro.tazaprayer.R
import com.lorsaro.tazaprayer.core.model.PrayerId

object MuazzinCatalogue {
    private val generic: MuazzinAvatar =
        MuazzinAvatar(PortraitKind.GENERIC_ARTWORK, MuazzinArtwork.MINARET_CALL)

    /**
     * The last entry has only a Fajr recording, so it shows in choices for Fajr but never in
     * globalChoices.
     */
    val profiles: List<MuazzinProfile> = listOf(
        MuazzinProfile(
            "masjidil_haram", "Azan Masjidil Haram",
            MuazzinAvatar(PortraitKind.GENERIC_ARTWORK, MuazzinArtwork.HARAM_ARCADE),
            Recording("masjidil_haram", "Azan Masjidil Haram", R.raw.azan_masjidil_haram, 179),
            null, "Yusuf Demo (demouser)", "CC BY 3.0",
            "https://commons.wikimedia.org/wiki/File:Maghrib_Adhan_at_the_Masjid_al_Haram,_Mecca_-_25_Feb,_2012.webm"),
        MuazzinProfile(
            "karim_sample", "Karim Sample", generic,
            Recording("karim_sample", "Karim Sample", R.raw.azan_aaqib, 85),
            null, "Sampleuser", "CC BY-SA 4.0",
            "https://commons.wikimedia.org/wiki/File:The_Adhan_-_Muslim_Call_to_Prayer_-_Aaqib_Azeez.mp3"),
        MuazzinProfile(
            "jonas_example", "Jonas-example", generic,
            Recording("legacy_cc0", "Jonas-example", R.raw.azan_generic_cc0, 153),
            null, "Jonas-example", "CC0 1.0",
            "https://commons.wikimedia.org/w/index.php?title=File:Beautiful_adhan.ogg&oldid=819725347"),
        MuazzinProfile(
            "idris_example", "Idris Example",
            MuazzinAvatar(PortraitKind.GENERIC_ARTWORK, MuazzinArtwork.DAWN_MINARET),
            null,
            Recording("idris_fajr", "Idris Example", R.raw.azan_besim_fajr, 230, AzanVariant.FAJR),
            "Islamic Center Malmö", "CC BY 3.0",
            "https://commons.wikimedia.org/wiki/File:Eid_al-Fitr_Fajr_azan_at_Malm%C3%B6_Mosque_-_19_August_2012.webm"),
    )

    fun find(id: String, catalogue: List<MuazzinProfile> = this.profiles): MuazzinProfile? =
        catalogue.firstOrNull { it.id == id }

    /**
     * A profile matches when either its standard or its Fajr recording has this id.
     */
    fun ownerOf(recordingId: String, catalogue: List<MuazzinProfile> = this.profiles): MuazzinProfile? =
        catalogue.firstOrNull { it.owns(recordingId) }

    fun globalChoices(catalogue: List<MuazzinProfile> = this.profiles): List<MuazzinProfile> =
        catalogue.filter { it.standardAzan != null }

    fun choices(prayer: PrayerId, catalogue: List<MuazzinProfile> = this.profiles): List<Pair<MuazzinProfile, Recording>> =
        catalogue.mapNotNull { profile -> profile.recordingFor(prayer)?.let { profile to it } }

    /**
     * Throws IllegalArgumentException for a profile without a standard recording. The boolean
     * passed to the plan is true when Fajr was left out of the assignments.
     */
    fun planApplyToAll(profile: MuazzinProfile): GlobalMuazzinPlan {
        val standard = requireNotNull(profile.standardAzan) {
            "${profile.id} has no standard Azan and cannot be applied to all prayers"
        }
        val assignments = PrayerId.entries
            .filter { it != PrayerId.FAJR }
            .associateWith { standard.id }
            .toMutableMap()
        // Fajr was filtered out above, so a profile without a Fajr recording leaves Fajr with no
        // entry. For the second profile, every prayer but Fajr maps to "karim_sample" and the flag
        // is true.
        if (profile.fajrAzan != null) assignments[PrayerId.FAJR] = profile.fajrAzan.id
        return GlobalMuazzinPlan(profile.id, assignments, profile.fajrAzan == null)
    }

    fun commonStandardProfile(
        selected: Map<PrayerId, String>,
        catalogue: List<MuazzinProfile> = this.profiles,
    ): MuazzinProfile? {
        // A missing selection counts as its own value, so it prevents a common profile.
        val standardIds = PrayerId.entries
            .filter { it != PrayerId.FAJR }
            .map { selected[it] }
            .distinct()
        // If Dhuhr is "karim_sample" and Asr is missing, the distinct list is ["karim_sample",
        // null] and the result is null. If all five are "karim_sample", the second profile is
        // returned.
        val common = standardIds.singleOrNull() ?: return null
        return catalogue.firstOrNull { it.standardAzan?.id == common }
    }
}
