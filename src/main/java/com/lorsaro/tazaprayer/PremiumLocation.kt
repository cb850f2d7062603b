/*
 * Turns saved location ids into display labels, normalizes search text and uses the platform
 * Geocoder for place search and reverse lookup. It also hosts the Compose screen that picks a
 * prayer timetable location in Malaysia or Japan. Typed queries go through a debounced
 * LaunchedEffect into searchPlaces, which becomes SearchPlace rows carrying matched Malaysian zone
 * ids. A device fix goes through resolvePlace to get a country and locality before a Japan fix is
 * committed. Each button that picks a location calls finish, which guards on the shared busy flag,
 * validates any fix, commits through the timetable and stores the locality in the
 * "location_labels" preferences that cleanLocationLabel reads back.
 */
package com.lorsaro.tazaprayer

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.lorsaro.tazaprayer.core.data.JapanLocationOrigin
import com.lorsaro.tazaprayer.core.data.JapanSelection
import com.lorsaro.tazaprayer.core.data.MalaysianZones
import com.lorsaro.tazaprayer.core.designsystem.TazaPage
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.platform.location.AndroidForegroundLocation
import com.lorsaro.tazaprayer.platform.location.DeviceFix
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Locale

/**
 * Ids that JapanSelection.parse accepts are checked first. A city-reference origin gets a fixed
 * Tokyo label and every other Japan origin gets a generic one. Only after that is the id looked up
 * as a Malaysian zone; ids found in neither place fall through to the "Not selected" text.
 */
fun simpleLocationLabel(id: String, language: UiLanguage): String {
    JapanSelection.parse(id)?.let {
        return if (it.origin == JapanLocationOrigin.CITY_REFERENCE) {
            language.copy("Tokyo, Jepun", "Tokyo, Japan")
        } else {
            language.copy("Lokasi pilihan, Jepun", "Selected location, Japan")
        }
    }

    // The map value is the zone's state text, so a known zone reads as "<state>, Malaysia".
    val state = MalaysianZones.names[id]
    if (state != null) return "$state, Malaysia"
    return language.copy("Belum dipilih", "Not selected")
}

/**
 * Prefers the locality that finish stored under the same id, and falls back to simpleLocationLabel
 * when nothing or only blanks were stored. Any id that does not parse as Japan, including an
 * unselected one, gets the Malaysian flag.
 */
fun cleanLocationLabel(context: Context, id: String, language: UiLanguage): String {
    val locality = context.getSharedPreferences("location_labels", Context.MODE_PRIVATE)
        .getString(id, null)
    val japan = JapanSelection.parse(id) != null
    return if (!locality.isNullOrBlank()) {
        "$locality ${if (japan) "🇯🇵" else "🇲🇾"}"
    } else {
        "${simpleLocationLabel(id, language)} ${if (japan) "🇯🇵" else "🇲🇾"}"
    }
}

/**
 * Example: "〒１００－０００１" has the postal mark turned into a space, giving " １００－０００１", then the
 * digits and dash mapped to " 100-0001". Collapsing whitespace and trimming gives "100-0001".
 */
fun normalizeLocationSearch(raw: String): String =
    raw.trim().replace('〒', ' ').map {
        when (it) {
            in '０'..'９' -> ('0'.code + (it.code - '０'.code)).toChar()
            '－', 'ー' -> '-'
            else -> it
        }
    }.joinToString("").replace(Regex("\\s+"), " ").trim()

/**
 * Returns digits only when the normalized text holds nothing but digits, hyphens and whitespace.
 * "100-0001" gives "1000001", while "Tokyo 100" gives null. Text with no digits at all, such as
 * "-" or "", also gives null.
 */
fun postcodeDigits(raw: String): String? {
    val normalized = normalizeLocationSearch(raw)
    if (normalized.any { !it.isDigit() && it != '-' && !it.isWhitespace() }) return null
    return normalized.filter(Char::isDigit).takeIf { it.isNotEmpty() }
}

/**
 * The require calls throw IllegalArgumentException for a postcode-shaped query of the wrong
 * length: 5 digits for MY and 7 for JP. ZoneScreen catches this and shows a format hint. These
 * checks run before the Geocoder and length checks, so a bad postcode is reported even when no
 * Geocoder exists.
 */
private suspend fun searchPlaces(context: Context, country: String, raw: String): List<SearchPlace> {
    val query = normalizeLocationSearch(raw)
    val postcode = postcodeDigits(query)
    require(country in setOf("MY", "JP"))
    require(!(postcode != null && country == "MY" && postcode.length != 5))
    require(!(postcode != null && country == "JP" && postcode.length != 7))
    // A query under two characters, or a device without a Geocoder, yields an empty list rather
    // than an error.
    if (!Geocoder.isPresent() || query.length < 2) return emptyList()
    // The country name is appended to steer the geocoder, and at most 8 addresses are requested.
    val localized = "$query, ${if (country == "MY") "Malaysia" else "Japan"}"
    // The name lookup blocks, so it runs on the IO dispatcher.
    val addresses = withContext(Dispatchers.IO) {
        @Suppress("DEPRECATION")
        Geocoder(context, Locale.getDefault()).getFromLocationName(localized, 8).orEmpty()
    }
    return addresses
        .mapNotNull { address ->
            val found = address.countryCode?.uppercase(Locale.ROOT) ?: return@mapNotNull null
            // Addresses without a country code, from the other country, or with non-finite
            // coordinates are dropped.
            if (country != found || !address.latitude.isFinite() || !address.longitude.isFinite()) return@mapNotNull null
            // The label runs from sub-locality up to state with repeats removed, then adds
            // postcode and country joined by " · ". When the address has no country name, the
            // fallback country name is used.
            val components = listOfNotNull(address.subLocality, address.locality, address.subAdminArea, address.adminArea)
                .filter(String::isNotBlank)
                .distinct()
            val base = components.joinToString(", ")
            val fallback = if (country == "JP") "Japan" else "Malaysia"
            val postal = address.postalCode?.takeIf(String::isNotBlank)
            val nation = address.countryName?.takeIf(String::isNotBlank) ?: fallback
            val label = listOfNotNull(base.takeIf(String::isNotBlank), postal, nation).distinct().joinToString(" · ")
            // A Malaysian zone matches when a longer part of its name appears in the locality or state.
            val zones = if (country != "MY") emptyList() else MalaysianZones.names.filter { (_, state) ->
                val place = "$base ${address.adminArea}".lowercase(Locale.ROOT)
                // Each state text is split on commas, middle dots and hyphens, and only parts
                // longer than three characters count. This keeps short fragments from matching
                // nearly any place.
                state.split(',', '·', '-').map(String::trim).any { it.length > 3 && it.lowercase(Locale.ROOT) in place }
            }.keys.toList()
            SearchPlace(label, country, address.latitude, address.longitude, zones)
        }.distinctBy { "${it.label}|${it.latitude}|${it.longitude}" }
}

@Suppress("DEPRECATION")
suspend fun resolvePlace(context: Context, fix: DeviceFix): ResolvedPlace {
    if (!Geocoder.isPresent()) return ResolvedPlace(null, null)
    val geocoder = Geocoder(context, Locale.getDefault())
    return try {
        val address = withTimeoutOrNull(8_000) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                suspendCancellableCoroutine<List<Address>> { continuation ->
                    geocoder.getFromLocation(
                        fix.location.latitude,
                        fix.location.longitude,
                        1,
                        Geocoder.GeocodeListener { result -> continuation.resume(result) },
                    )
                }
            } else {
                @Suppress("DEPRECATION")
                withContext(Dispatchers.IO) {
                    geocoder.getFromLocation(fix.location.latitude, fix.location.longitude, 1)
                }
            }
        }.orEmpty().firstOrNull()
        ResolvedPlace(address?.countryCode?.uppercase(Locale.ROOT), address?.locality ?: address?.subAdminArea)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        ResolvedPlace(null, null)
    }
}

/**
 * Each letter is offset from the first Unicode regional indicator, so "jp" becomes two indicator
 * symbols that render as the flag. Anything other than exactly two letters A–Z gives null.
 */
fun countryFlagEmoji(countryCode: String?): String? =
    countryCode?.uppercase(Locale.ROOT)
        ?.takeIf { it.length == 2 && it.all { letter -> letter in 'A'..'Z' } }
        ?.map { String(Character.toChars(0x1F1E6 + it.code - 'A'.code)) }
        ?.joinToString("")

/**
 * The match ignores case, and only MY and JP have names; any other code or null gives null.
 */
fun countryDisplayName(countryCode: String?, language: UiLanguage): String? =
    when (countryCode?.uppercase(Locale.ROOT)) {
        "MY" -> "Malaysia"
        "JP" -> language.copy("Jepun", "Japan")
        else -> null
    }

@Composable fun ZoneScreen(activity: MainActivity, language: UiLanguage, onSelected: () -> Unit) {
    val graph = activity.prayerGraph
    val scope = rememberCoroutineScope()
    val zone by graph.preferences.zone.collectAsState(initial = null)
    // Saveable values such as manual, country, query and the coordinate fields survive recreation.
    // Results, busy flags and errors reset.
    var manual by rememberSaveable { mutableStateOf(false) }
    var advanced by rememberSaveable { mutableStateOf(false) }
    var country by rememberSaveable { mutableStateOf("JP") }
    var query by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<SearchPlace>()) }
    var searchBusy by remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf<String?>(null) }
    // Raised on every effect run, so only the newest run may publish results or clear searchBusy.
    var searchGeneration by remember { mutableLongStateOf(0) }
    var lat by rememberSaveable { mutableStateOf("") }
    var lon by rememberSaveable { mutableStateOf("") }
    // Shared by finish and the device-location flow. It disables the selection buttons and makes
    // finish return early while set.
    var busy by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    // Holds a fix whose country could not be resolved to Japan, and shows a Japan/Malaysia choice
    // for it.
    var unresolvedFix by remember { mutableStateOf<DeviceFix?>(null) }

    // Debounced search; the generation counter drops results of superseded searches.
    LaunchedEffect(country, query) {
        val generation = ++searchGeneration
        val normalizedQuery = normalizeLocationSearch(query)
        // Old results are cleared at once so they never show beside the new query during the
        // debounce.
        results = emptyList()
        searchError = null
        // A superseded run's finally leaves searchBusy alone, so a query too short to search clears it here.
        if (normalizedQuery.length < 2) { searchBusy = false; return@LaunchedEffect }
        // A change of country or query cancels this run during the delay, so fast typing only
        // searches the last text.
        delay(350)
        searchBusy = true
        try {
            val found = searchPlaces(activity, country, normalizedQuery)
            if (generation == searchGeneration) {
                results = found
                if (found.isEmpty()) {
                    searchError = language.copy("Tiada hasil. Ubah carian atau cuba lagi.", "No results. Edit the search or retry.")
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: IllegalArgumentException) {
            searchError = language.copy(
                if (country == "MY") "Masukkan poskod Malaysia 5 digit atau kata kunci." else "Masukkan poskod Jepun 7 digit atau nama bandar/ward.",
                if (country == "MY") "Enter a 5-digit Malaysian postcode or keyword." else "Enter a 7-digit Japan postcode or city/ward name.",
            )
        } catch (_: Exception) {
            searchError = language.copy("Carian tidak tersedia. Semak rangkaian dan cuba lagi.", "Search unavailable. Check the network and retry.")
        } finally {
            if (generation == searchGeneration) searchBusy = false
        }
    }

    // Runs in the activity's lifecycleScope rather than the composition scope, so the commit is
    // not tied to this screen staying composed. Any failure, including a failed require, is turned
    // into the failure message.
    fun finish(
        id: String,
        locality: String? = null,
        fix: DeviceFix? = null,
        automatic: Boolean = false,
        validateBeforeCommit: Boolean = false,
    ) {
        if (busy) return
        busy = true
        failure = null
        activity.lifecycleScope.launch {
            try {
                // A device fix is only used with permission, when at most 120 s old and mapping to the same id.
                fix?.let {
                    require(AndroidForegroundLocation(activity).access(false, false).granted)
                    val elapsedNanos = SystemClock.elapsedRealtimeNanos() - it.elapsedNanos
                    // Example: a fix taken 30 s ago gives 30_000_000_000 ns and passes. A negative
                    // age, or one above 120 s, throws.
                    require(elapsedNanos in 0L..120_000_000_000L)
                    require(graph.timetable.japanCandidate(it).id == id)
                }
                // Device fixes and search results go through validated selection with the fix, if
                // one was given. Zone-list and manual-coordinate choices use confirmSelection.
                if (automatic || validateBeforeCommit) graph.timetable.applyValidatedSelection(id, fix)
                else graph.timetable.confirmSelection(id)
                // The label is stored only after the commit succeeded, under the same id that
                // cleanLocationLabel reads.
                if (!locality.isNullOrBlank()) {
                    activity.getSharedPreferences("location_labels", Context.MODE_PRIVATE)
                        .edit().putString(id, locality).apply()
                }
                Toast.makeText(activity, language.copy("Lokasi dikemas kini", "Location updated"), Toast.LENGTH_SHORT).show()
                onSelected()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                failure = language.copy("Lokasi belum dapat digunakan. Cuba semula atau pilih lokasi.", "Could not use this location. Retry or choose a location.")
            } finally {
                busy = false
            }
        }
    }

    TazaPage(language.copy("Lokasi waktu solat", "Timetable location"), Modifier.imePadding(), applySystemInsets = true) {
        Text(language.copy("Lokasi semasa", "Current location"), style = MaterialTheme.typography.labelMedium)
        Text(zone?.let { cleanLocationLabel(activity, it, language) } ?: language.copy("Belum dipilih", "Not selected"))
        // The callback checks busy again because the enabled flag can lag behind a second tap.
        TimetableDeviceLocation(activity, language, !busy) { fix ->
            if (busy) return@TimetableDeviceLocation
            busy = true
            failure = null
            unresolvedFix = null
            // busy is reset in finally before branching, because finish returns without doing
            // anything while busy is still true.
            scope.launch {
                val place = try {
                    resolvePlace(activity, fix)
                } finally {
                    busy = false
                }
                when (place.country) {
                    "JP" -> runCatching {
                        // If building the selection from the coordinates throws, the fix is
                        // offered in the country chooser instead.
                        JapanSelection(fix.location.latitude, fix.location.longitude, JapanLocationOrigin.DEVICE_SNAPSHOT)
                    }.onSuccess { finish(it.id, place.locality, fix, automatic = true) }
                        .onFailure { unresolvedFix = fix }
                    "MY" -> {
                        // A Malaysian fix is not committed directly; the manual search opens on
                        // Malaysia so a zone is picked by name.
                        manual = true
                        country = "MY"
                    }
                    else -> unresolvedFix = fix
                }
            }
        }
        // Japan retries the same coordinates as a device snapshot, and Malaysia drops the fix and
        // opens the Malaysian search.
        unresolvedFix?.let { fix ->
            Row(verticalAlignment = Alignment.Top) {
                TextButton(
                    onClick = {
                        runCatching { JapanSelection(fix.location.latitude, fix.location.longitude, JapanLocationOrigin.DEVICE_SNAPSHOT).id }
                            .onSuccess { finish(it, fix = fix, automatic = true) }
                            .onFailure { failure = language.copy("Semak lokasi atau cuba semula.", "Check location or retry.") }
                    },
                    enabled = !busy,
                ) { Text(language.copy("Jepun", "Japan")) }
                TextButton(onClick = { unresolvedFix = null; manual = true; country = "MY" }, enabled = !busy) { Text("Malaysia") }
            }
        }
        TextButton(onClick = { manual = !manual }, enabled = !busy, modifier = Modifier.testTag("choose_location")) { Text(language.copy("Pilih lokasi", "Choose location")) }
        if (manual) {
        Row(verticalAlignment = Alignment.Top) {
            // Clearing the query restarts the search effect, which empties the results; choosing
            // Malaysia also closes the coordinate panel.
            TextButton(onClick = { country = "MY"; query = ""; advanced = false }, modifier = Modifier.testTag("country_malaysia")) { Text("Malaysia") }
            TextButton(onClick = { country = "JP"; query = "" }, modifier = Modifier.testTag("country_japan")) { Text(language.copy("Jepun", "Japan")) }
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = {
                Text(
                    if (country == "MY")
                        language.copy(
                            "Cari poskod, lokaliti, negeri atau zon",
                            "Search postcode, locality, state or zone",
                        )
                    else
                        language.copy(
                            "Cari poskod, bandar atau ward",
                            "Search postcode, city or ward",
                        )
                )
            },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    IconButton(
                        onClick = { query = "" },
                        modifier = Modifier.testTag("zone_search_clear"),
                    ) {
                        Text("x")
                    }
                }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("zone_search"),
        )
        if (searchBusy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().testTag("location_search_loading"))
        }
        // A Japan result commits its coordinates. A Malaysian result with exactly one zone commits
        // that zone. Otherwise the label becomes a header over one button per matched zone, or
        // over a hint when none matched.
        results.forEach { place ->
            if (place.country == "JP") {
                TextButton(
                    onClick = { runCatching { JapanSelection(place.latitude, place.longitude, JapanLocationOrigin.SEARCH_RESULT) }.onSuccess { finish(it.id, place.label, validateBeforeCommit = true) }.onFailure { failure = language.copy("Hasil lokasi tidak sah. Ubah carian dan cuba lagi.", "Invalid location result. Edit the search and retry.") } },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().testTag("japan_result_${results.indexOf(place)}"),
                ) { Text(place.label, Modifier.fillMaxWidth(), textAlign = TextAlign.Start) }
            } else if (place.zones.size == 1) {
                TextButton(onClick = { finish(place.zones.single(), place.label, validateBeforeCommit = true) }, enabled = !busy, modifier = Modifier.fillMaxWidth().testTag("malaysia_result_${results.indexOf(place)}")) { Text("${place.label} · ${place.zones.single()}", Modifier.fillMaxWidth(), textAlign = TextAlign.Start) }
            } else {
                Text(place.label, Modifier.fillMaxWidth(), textAlign = TextAlign.Start, style = MaterialTheme.typography.labelLarge)
                place.zones.forEach { zoneId -> TextButton(onClick = { finish(zoneId, place.label, validateBeforeCommit = true) }, enabled = !busy, modifier = Modifier.fillMaxWidth().testTag("zone_$zoneId")) { Text("${MalaysianZones.names[zoneId]} · $zoneId", Modifier.fillMaxWidth(), textAlign = TextAlign.Start) } }
                if (place.zones.isEmpty()) Text(language.copy("Pilih zon yang betul melalui carian zon di bawah.", "Choose the correct zone using zone search below."), Modifier.fillMaxWidth(), textAlign = TextAlign.Start, style = MaterialTheme.typography.bodySmall)
            }
        }
        searchError?.let { Text(it, Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Start) }
        // A local filter on the zone table matches id or state text as a case-insensitive
        // substring. It does not depend on the geocoder, so it still lists zones when search
        // fails.
        if (country == "MY") MalaysianZones.names.forEach { (id, state) -> if (query.isNotBlank() && (id.contains(query, true) || state.contains(query, true))) TextButton(onClick = { finish(id) }, enabled = !busy, modifier = Modifier.fillMaxWidth().testTag("zone_$id")) { Text("$state · $id", Modifier.fillMaxWidth(), textAlign = TextAlign.Start) } }
        if (country == "JP") TextButton(onClick = { advanced = !advanced }, modifier = Modifier.testTag("location_advanced")) { Text(language.copy("Pilihan lanjutan", "Advanced options")) }
        if (country == "JP" && advanced) {
            Text(language.copy("Koordinat manual untuk jadual Jepun", "Manual coordinates for Japan timetable"))
            OutlinedTextField(lat, { lat = it }, label = { Text(language.copy("Latitud", "Latitude")) }, modifier = Modifier.testTag("japan_latitude"))
            OutlinedTextField(lon, { lon = it }, label = { Text(language.copy("Longitud", "Longitude")) }, modifier = Modifier.testTag("japan_longitude"))
            // Text that is not a number throws inside runCatching and shows the coordinate error,
            // as does any rejection by the JapanSelection constructor.
            TextButton(onClick = { runCatching { JapanSelection(lat.trim().toDouble(), lon.trim().toDouble(), JapanLocationOrigin.MANUAL_COORDINATES) }.onSuccess { finish(it.id) }.onFailure { failure = language.copy("Semak koordinat Jepun anda.", "Check your Japan coordinates.") } }, enabled = !busy, modifier = Modifier.testTag("japan_manual_apply")) { Text(language.copy("Gunakan koordinat", "Use coordinates")) }
        }
        }
        // Tracks commits and reverse lookups, separate from the search progress bar.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(24.dp))
    }
}
