package com.lorsaro.tazaprayer.core.designsystem

enum class QiblaArtwork(val label: String) {
    CLASSIC("Gerbang Classic"),
    ROYAL_GEOMETRY("Royal Geometry"),
    PEARL_MIHRAB_NOIR("Pearl Mihrab Noir"),
    CRESCENT_NUR("Crescent Nur"),
    PEARL_MINBAR("Pearl Minbar"),
    LAVENDER_PEARL_HALO("Lavender Pearl Halo"),
    SAFIR_MINARET("Safir Minaret"),
    NUR_MOSAIC("Nur Mosaic");

    companion object {
        // Retired artwork ids mapped to their current replacements.
        private val legacy = mapOf(
            "ROSETTE" to ROYAL_GEOMETRY,
            "ARABESQUE" to CLASSIC,
            "HALO" to CLASSIC,
            "ARABESQUE_GARDEN" to CLASSIC,
            "CELESTIAL_NOOR" to CLASSIC,
            "IMPERIAL_ASTROLABE" to CLASSIC,
        )

        /**
         * Checks current names first, then retired ids. Null or unknown ids fall back to CLASSIC,
         * so this never throws.
         */
        fun fromId(id: String?): QiblaArtwork =
            entries.firstOrNull { it.name == id } ?: legacy[id] ?: CLASSIC

        /**
         * For example, "ROSETTE" becomes "ROYAL_GEOMETRY" and null becomes "CLASSIC".
         */
        fun migratedId(id: String?): String = fromId(id).name
    }
}
