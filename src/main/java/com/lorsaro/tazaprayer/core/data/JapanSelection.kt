/*
 * Holds a validated latitude and longitude with an origin, and converts it to and from a
 * colon-separated id. The constructor rejects points outside the ranges below. parse returns null
 * for any id that fails to split, convert, validate or re-format to the same text.
 */
package com.lorsaro.tazaprayer.core.data

import java.util.Locale

data class JapanSelection(
    val latitude: Double,
    val longitude: Double,
    val origin: JapanLocationOrigin,
) {
    init {
        if (origin == JapanLocationOrigin.CITY_REFERENCE) {
            require(latitude == 35.6762 && longitude == 139.6503) {
                "Tokyo city reference has fixed coordinates"
            }
        }
        require(latitude.isFinite() && longitude.isFinite() && latitude in 20.0..46.0 && longitude in 122.0..154.0) {
            "Outside supported Japan calculation envelope"
        }
    }
    /**
     * Each coordinate gets six decimals under Locale.ROOT, so the separator is always a dot. TOKYO
     * gives "JP:35.676200:139.650300:CITY_REFERENCE:MWL18_17_V1".
     */
    val id: String get() = "JP:%.6f:%.6f:%s:MWL18_17_V1".format(Locale.ROOT, latitude, longitude, origin.name)

    companion object {
        val TOKYO = JapanSelection(35.6762, 139.6503, JapanLocationOrigin.CITY_REFERENCE)

        fun parse(id: String): JapanSelection? = runCatching {
            val parts = id.split(':')
            require(parts.size == 5 && parts[0] == "JP" && parts[4] == "MWL18_17_V1")
            JapanSelection(parts[1].toDouble(), parts[2].toDouble(), JapanLocationOrigin.valueOf(parts[3])).also {
                // An id written with "35.6762" rebuilds as "35.676200", so it is rejected and
                // parse returns null.
                require(it.id == id)
            }
        }.getOrNull()
    }
}
