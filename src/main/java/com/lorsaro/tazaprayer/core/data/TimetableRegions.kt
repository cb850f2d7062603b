/*
 * Checks timetable selection ids and maps each to a time zone and an English or Malay label, with
 * Japan selections under Asia/Tokyo and Malaysian zones under Asia/Kuala_Lumpur.
 */
package com.lorsaro.tazaprayer.core.data

import java.time.ZoneId

object TimetableRegions {
    val japanTimeZone: ZoneId = ZoneId.of("Asia/Tokyo")

    /**
     * An id is accepted when it is a known Malaysian zone name or JapanSelection can parse it.
     */
    fun accepts(id: String): Boolean =
        id in MalaysianZones.names || JapanSelection.parse(id) != null

    fun timeZone(id: String): ZoneId {
        // Unknown ids throw IllegalArgumentException instead of falling back to a zone.
        require(accepts(id)) { "Unknown timetable selection" }
        // Once an id is accepted, the JP: prefix alone decides Tokyo; every other id gets Kuala
        // Lumpur.
        return if (id.startsWith("JP:")) japanTimeZone else ZoneId.of("Asia/Kuala_Lumpur")
    }

    fun description(id: String, english: Boolean): String {
        val japan = JapanSelection.parse(id)
        // description does not call accepts, so any id that fails to parse is labelled Malaysia,
        // and an unlisted id X shows as "Malaysia — X (Asia/Kuala_Lumpur)".
        return if (japan == null) {
            "Malaysia — ${MalaysianZones.names[id] ?: id} (Asia/Kuala_Lumpur)"
        } else {
            // This when has no else branch, so each new JapanLocationOrigin value needs its own
            // label here.
            val origin = when (japan.origin) {
                JapanLocationOrigin.CITY_REFERENCE -> if (english) "Tokyo city reference" else "Rujukan bandar Tokyo"
                JapanLocationOrigin.SEARCH_RESULT -> if (english) "Confirmed search result" else "Hasil carian yang disahkan"
                JapanLocationOrigin.DEVICE_SNAPSHOT -> if (english) "Confirmed device snapshot" else "Lokasi peranti yang disahkan"
                JapanLocationOrigin.MANUAL_COORDINATES -> if (english) "Manual coordinates" else "Koordinat manual"
            }
            "${if (english) "Japan" else "Jepun"} — $origin ${japan.latitude}, ${japan.longitude} (Asia/Tokyo)"
        }
    }
}
