/*
 * Fetches Malaysian prayer timetables from the JAKIM e-Solat API and turns them into validated
 * PrayerDay batches. fetch checks the zone and range, then asks load for the year period and, when
 * the range runs past year end, the week period. load consults a per-instance memo guarded by
 * memoMutex; on a miss it fetches through withRetry and the transport, parses, and stores the
 * result. parse and parseRow throw JakimResponseException on any inconsistent status, zone,
 * period, coverage, date or time. toPrayerDay converts the local times to instants in the Malaysia
 * time zone and adds a SHA-256 checksum.
 */
package com.lorsaro.tazaprayer.core.data

import com.lorsaro.tazaprayer.core.engine.PrayerEngine
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.SourceMetadata
import com.lorsaro.tazaprayer.core.model.TimeMarker
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.time.Clock
import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Official JAKIM e-Solat (Malaysia) prayer timetable source.
 */
class JakimESolatApiSource(
    private val clock: Clock = Clock.systemUTC(),
    private val transport: JakimTransport = HttpsJakimTransport(),
    internal val pause: suspend (Long) -> Unit = { delay(it) },
    private val deadlineMillis: Long = 45_000L,
    private val memoMillis: Long = 10 * 60_000L,
) : PrayerSource {

    override suspend fun fetch(zone: String, from: LocalDate, through: LocalDate): List<PrayerDay> {
        requireOfficialZone(zone)
        // The range must be ordered and its ends at most MAX_BATCH_DAYS apart, so a batch holds up
        // to MAX_BATCH_DAYS + 1 dates.
        require(!through.isBefore(from) && ChronoUnit.DAYS.between(from, through) <= PrayerEngine.MAX_BATCH_DAYS) { "Invalid range" }
        val today = clock.instant().atZone(PrayerEngine.malaysiaTimeZone).toLocalDate()
        val yearEnd = LocalDate.of(today.year, 12, 31)
        // The reachable horizon is year end or a week ahead, whichever is later: three days before
        // year end it extends four days into the next year, while mid-year it is the 31st of
        // December.
        val endpointContext = maxOf(yearEnd, today.plusDays(7))
        // Ranges starting in an earlier year or ending past that horizon fail without any network
        // call.
        if (from.year < today.year || through.isAfter(endpointContext)) {
            throw MalaysiaTimetableUnavailableException()
        }

        val byDate = mutableMapOf<LocalDate, JakimRow>()
        // observedAt ends as the older of the two retrieval times, so a memoized year response
        // makes the whole batch look as old as that entry.
        var observedAt: Instant = clock.instant()
        if (!from.isAfter(yearEnd)) {
            val (rowsAt, year) = load(zone, JakimPeriod.YEAR, today)
            observedAt = rowsAt
            year.forEach { byDate[it.date] = it }
        }
        if (through.isAfter(yearEnd)) {
            val (weekAt, week) = load(zone, JakimPeriod.WEEK, today)
            observedAt = minOf(observedAt, weekAt)
            // Week rows can overlap the year rows around year end; an overlapping date must match
            // exactly or the whole fetch fails, and new dates are added.
            week.forEach { row -> val prior = byDate[row.date]; if (prior != null && prior != row) throw JakimResponseException("year and week disagree for ${row.date}"); byDate[row.date] = row }
        }
        val requested = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(through) }.toList()
        // Any requested date absent from both responses makes the whole batch unavailable rather
        // than partial.
        if (requested.any { !byDate.containsKey(it) }) throw MalaysiaTimetableUnavailableException()
        return requested.map { date -> toPrayerDay(zone, byDate.getValue(date), from, through, observedAt) }
            .also { days -> PrayerEngine.validateBatch(days, zone, from, through) }
    }

    private suspend fun load(zone: String, period: JakimPeriod, today: LocalDate): Pair<Instant, List<JakimRow>> {
        // today is part of the key, so entries stop matching once the Malaysia date changes.
        val key = "$zone|${period.query}|$today"
        // A hit counts only when its age is zero or more and under memoMillis; a negative age from
        // a clock moving backwards is a miss. The lock is released before the network call, so two
        // concurrent misses both fetch and the later write wins.
        memoMutex.withLock { val hit = memo[key]; if (hit != null && !Duration.between(hit.at, clock.instant()).toMillis().let { it < 0 || it >= memoMillis }) return hit.retrieved to hit.rows }
        val body = withRetry { transport.get(url(zone, period)) }
        // Keep the validated response for memoMillis so repeated refreshes reuse it.
        val retrievedAt = clock.instant(); val validated = parse(body, zone, period, today)
        // at and retrieved are stored equal; the age check reads at and callers receive retrieved.
        memoMutex.withLock { memo[key] = Memo(retrievedAt, retrievedAt, validated) }; PrayerDiagnostics.emit("PRAYER_JAKIM_FETCH_OK"); return retrievedAt to validated
    }

    // Runs block up to three times inside one deadlineMillis window; IOExceptions other than
    // timeout, connect, unknown host or HTTP 500, 502, 503 and 504 rethrow at once, including
    // JakimResponseException and 4xx statuses.
    private suspend fun <T> withRetry(block: suspend () -> T): T = withContext(Dispatchers.IO) {
        withTimeoutOrNull(deadlineMillis) {
            var attempt = 0
            while (true) try { return@withTimeoutOrNull block() } catch (error: IOException) {
                val retryable = error is SocketTimeoutException || error is ConnectException || error is UnknownHostException || (error as? JakimHttpException)?.status in setOf(500, 502, 503, 504)
                // 500L shl attempt pauses 500 ms, then 1000 ms; the third failure finds attempt at
                // 2 and rethrows.
                if (!retryable || attempt >= 2) throw error; pause(500L shl attempt); attempt++
            }
        } as T? ?: throw SocketTimeoutException("e-Solat fetch deadline exceeded")
    }

    /** Process-lifetime memo keyed by zone, period and today. */
    private val memo = HashMap<String, Memo>()
    // HashMap has no synchronization of its own, so every memo read and write goes through this
    // mutex.
    private val memoMutex = Mutex()
    private data class Memo(val at: Instant, val retrieved: Instant, val rows: List<JakimRow>)

    companion object {
        const val SOURCE_ID = "jakim-esolat-api"
        const val SOURCE_NAME = "JAKIM e-Solat"
        const val REFERENCE_URL = "https://www.e-solat.gov.my/"
        const val SCHEMA_VERSION = "esolat-api-v1"
        // The origin is reread from the system property on every access, and the transport checks
        // URLs against this same getter.
        internal val ENDPOINT get() = System.getProperty("tazaprayer.esolat.origin", "https://www.e-solat.gov.my") + "/index.php?r=esolatApi/TakwimSolat"
        // Zones must match three capital letters plus two digits and also be listed in
        // MalaysianZones.names.
        private val ZONE_PATTERN = Regex("[A-Z]{3}[0-9]{2}")
        private val TIME_PATTERN = Regex("([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]")
        // Captures a two-digit day, a three- or four-letter month abbreviation and a four-digit
        // year.
        private val DATE_PATTERN = Regex("([0-9]{2})-([A-Za-z]{3,4})-([0-9]{4})")
        private val HIJRI_PATTERN = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")
        // Four-letter abbreviations such as Ogos need the {3,4} allowance in DATE_PATTERN; names
        // absent here fail the row.
        val MALAY_MONTHS = mapOf("Jan" to 1, "Feb" to 2, "Mac" to 3, "Apr" to 4, "Mei" to 5, "Jun" to 6, "Jul" to 7, "Ogos" to 8, "Sep" to 9, "Okt" to 10, "Nov" to 11, "Dis" to 12)
        private val FIELDS = listOf("hijri", "date", "day", "imsak", "fajr", "syuruk", "dhuha", "dhuhr", "asr", "maghrib", "isha")

        fun requireOfficialZone(zone: String): String {
            require(MalaysianZones.names.containsKey(zone) && ZONE_PATTERN.matches(zone)) { "Unknown Malaysian zone" }
            return zone
        }

        // The zone is validated again and sent lower-cased.
        fun url(zone: String, period: JakimPeriod) = "$ENDPOINT&period=${period.query}&zone=${requireOfficialZone(zone).lowercase()}"

        fun parse(raw: String, zone: String, period: JakimPeriod, today: LocalDate): List<JakimRow> {
            fun fail(message: String): Nothing = throw JakimResponseException(message)
            val root = try { JSONObject(raw) } catch (_: JSONException) { fail("malformed JSON") }
            // The status must be exactly the string "OK!", not merely contain OK.
            if (root.opt("status") != "OK!") fail("status is not OK!")
            // The echoed zone must match the requested one, ignoring case.
            if ((root.opt("zone") as? String ?: fail("zone missing")).equals(zone, true).not()) fail("zone mismatch")
            // Guards against the endpoint answering a different period than the one requested.
            if (root.opt("periodType") != period.query) fail("periodType mismatch")
            val array = root.opt("prayerTime") as? JSONArray ?: fail("prayerTime is not an array")
            if (array.length() == 0) fail("empty prayerTime")
            val rows = (0 until array.length()).map { index -> (array.optJSONObject(index) ?: fail("row $index is not an object")).parseRow() }
            val dates = rows.map { it.date }
            // Rows must hold distinct dates, each exactly one day after the previous one, which
            // also forces ascending order.
            if (dates.toSet().size != dates.size) fail("duplicate date")
            if (dates.zipWithNext().any { (first, second) -> ChronoUnit.DAYS.between(first, second) != 1L }) fail("dates not contiguous")
            val start = dates.first(); val end = dates.last()
            when (period) {
                // A today response holds a single row dated yesterday, today or tomorrow.
                JakimPeriod.TODAY -> if (rows.size != 1 || ChronoUnit.DAYS.between(today, start) !in -1..1) fail("today coverage")
                // A week response holds eight rows starting within a day of today.
                JakimPeriod.WEEK -> if (rows.size != 8 || ChronoUnit.DAYS.between(today, start) !in -1..1) fail("week coverage")
                // A month response is a whole calendar month starting on the 1st, so a leap-year
                // February needs 29 rows.
                JakimPeriod.MONTH -> if (start.dayOfMonth != 1 || YearMonth.from(start) != YearMonth.from(end) || rows.size != start.lengthOfMonth()) fail("month coverage")
                // A year response runs from January 1 to December 31 with 365 or 366 rows, and its
                // year may differ from today's by at most one.
                JakimPeriod.YEAR -> if (start != LocalDate.of(start.year, 1, 1) || end != LocalDate.of(start.year, 12, 31) || rows.size != start.lengthOfYear() || start.year !in (today.year - 1)..(today.year + 1)) fail("year coverage")
            }
            return rows
        }

        private fun JSONObject.parseRow(): JakimRow {
            fun fail(message: String): Nothing = throw JakimResponseException(message)
            // Every field must be a JSON string; a numeric or missing value fails before any
            // parsing.
            FIELDS.forEach { if (opt(it) !is String) fail("field $it missing") }
            val pieces = DATE_PATTERN.matchEntire(getString("date")) ?: fail("malformed date")
            val month = MALAY_MONTHS[pieces.groupValues[2]] ?: fail("unknown month ${pieces.groupValues[2]}")
            // LocalDate.of rejects impossible days such as the 31st of a 30-day month.
            val date = try { LocalDate.of(pieces.groupValues[3].toInt(), month, pieces.groupValues[1].toInt()) } catch (_: DateTimeException) { fail("invalid date") }
            // The day field must be the full English weekday name matching the parsed date, as in
            // "Friday".
            if (getString("day") != date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)) fail("weekday mismatch for $date")
            // The hijri value is only shape-checked and kept as text.
            val hijri = getString("hijri"); if (!HIJRI_PATTERN.matches(hijri)) fail("malformed hijri")
            // Times must be 24-hour HH:mm:ss, so values like 24:00:00 or 7:05 fail.
            fun time(field: String): LocalTime = getString(field).also { value -> if (!TIME_PATTERN.matches(value)) fail("malformed $field") }.let { LocalTime.parse(it) }
            val row = JakimRow(date, hijri, time("imsak"), time("fajr"), time("syuruk"), time("dhuha"), time("dhuhr"), time("asr"), time("maghrib"), time("isha"))
            // The six main times must rise strictly, so two equal adjacent times also fail; imsak
            // and dhuha are parsed but not ordered.
            listOf(row.fajr, row.syuruk, row.dhuhr, row.asr, row.maghrib, row.isha).zipWithNext().forEach { (before, after) -> if (!before.isBefore(after)) fail("impossible prayer order on $date") }
            return row
        }

        fun toPrayerDay(zone: String, row: JakimRow, from: LocalDate, through: LocalDate, retrieved: Instant): PrayerDay {
            val tz = PrayerEngine.malaysiaTimeZone
            // Only six markers are kept; imsak and dhuha are dropped, and each local time becomes
            // an instant at the Malaysia zone on the row's date.
            val mapped = mapOf(TimeMarker.FAJR to row.fajr, TimeMarker.SUNRISE to row.syuruk, TimeMarker.DHUHR to row.dhuhr, TimeMarker.ASR to row.asr, TimeMarker.MAGHRIB to row.maghrib, TimeMarker.ISHA to row.isha).mapValues { (_, time) -> row.date.atTime(time).atZone(tz).toInstant() }
            val source = SourceMetadata(SOURCE_ID, SOURCE_NAME, REFERENCE_URL, SCHEMA_VERSION)
            // The hashed text joins zone, date, zone id, source id and version, then every
            // TimeMarker entry as name=instant in enum order; getValue throws unless each entry is
            // one of the six mapped, and the result is 64 lowercase hex characters.
            val checksum = MessageDigest.getInstance("SHA-256").digest("$zone|${row.date}|${tz.id}|${source.id}|${source.version}|${TimeMarker.entries.joinToString("|") { "${it.name}=${mapped.getValue(it)}" }}".toByteArray()).joinToString("") { "%02x".format(it) }
            // Each day records the full requested range and the retrieval time, not just its own
            // date.
            return PrayerDay(zone, row.date, tz, mapped, source, retrieved, from, through, checksum)
        }
    }
}

internal suspend fun InputStream.readLimited(max: Int): ByteArray =
    ByteArrayOutputStream().also { out ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            // Cancellation is checked between reads, so a cancelled coroutine stops at the next
            // chunk, not during a blocking read.
            currentCoroutineContext().ensureActive()
            val count = read(buffer)
            if (count < 0) break
            // The size is checked before writing, so exactly max bytes passes and one more fails.
            if (out.size() + count > max) throw JakimResponseException("response too large")
            out.write(buffer, 0, count)
        }
    }.toByteArray()
