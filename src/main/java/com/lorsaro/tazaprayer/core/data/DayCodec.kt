/*
 * Converts a PrayerDay to a JSON string and back. Source metadata and prayer times go in nested
 * objects, and the times are keyed by TimeMarker name. decode reads exactly the keys encode
 * writes, so renaming a key in one needs the same change in the other.
 */
package com.lorsaro.tazaprayer.core.data

import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.SourceMetadata
import com.lorsaro.tazaprayer.core.model.TimeMarker
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONException
import org.json.JSONObject

internal object DayCodec {
    fun encode(d: PrayerDay): String = JSONObject().apply {
        put("zone", d.zoneId); put("date", d.localDate); put("timezone", d.zoneTimeZone.id)
        put("from", d.validFrom); put("through", d.validTo); put("retrieved", d.retrievedAt); put("version", d.dataVersion)
        put("source", JSONObject().apply {
            put("id", d.source.id); put("attribution", d.source.attribution); put("url", d.source.referenceUrl); put("version", d.source.version)
        })
        // Each instant is stored as its toString text so that decode can read it back with
        // Instant.parse.
        put("times", JSONObject().apply { d.prayerTimes.forEach { (k, v) -> put(k.name, v.toString()) } })
    }.toString()

    @Throws(JSONException::class)
    fun decode(raw: String): PrayerDay = JSONObject(raw).let { o ->
        val s = o.getJSONObject("source")
        val t = o.getJSONObject("times")
        PrayerDay(
            o.getString("zone"),
            LocalDate.parse(o.getString("date")),
            ZoneId.of(o.getString("timezone")),
            TimeMarker.entries.associateWith { Instant.parse(t.getString(it.name)) },
            SourceMetadata(s.getString("id"), s.getString("attribution"), s.getString("url"), s.getString("version")),
            Instant.parse(o.getString("retrieved")), LocalDate.parse(o.getString("from")), LocalDate.parse(o.getString("through")),
            o.getString("version")
        )
    }
}
