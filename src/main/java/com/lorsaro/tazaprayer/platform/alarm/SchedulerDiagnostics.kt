/*
 * Keeps a rolling event log and per-key latest values in a private SharedPreferences file, written
 * only in debug builds. record appends a timestamped, redacted line and stores redacted latest
 * values under one lock. latest and log read back without locking.
 */
package com.lorsaro.tazaprayer.platform.alarm

import android.content.Context
import com.lorsaro.tazaprayer.BuildConfig
import java.time.Instant

object SchedulerDiagnostics {
    const val FILE = "azan_scheduler_diagnostics"
    private const val LOG = "log"
    const val LAST_ARM = "last_arm"
    const val LAST_DESIRED = "last_desired"
    const val LAST_ZONE = "last_zone"
    const val LAST_SETTINGS = "last_settings"
    const val LAST_BROADCAST = "last_reschedule_broadcast"
    const val LAST_RECEIVER = "last_receiver"
    const val LAST_RECONCILE = "last_reconcile"
    const val LAST_SERVICE_START = "last_service_start"
    const val LAST_SERVICE_FINISH = "last_service_finish"

    /**
     * The log keeps at most this many lines; with 80 stored, appending one drops the oldest.
     */
    const val LOG_LIMIT = 80
    /**
     * Serializes the read-modify-write of the log so concurrent record calls don't lose lines.
     */
    private val lock = Any()

    fun enabled(): Boolean = BuildConfig.DEBUG

    /** Redacts the coordinates of "JP:<lat>:<lon>:" tokens; null becomes "none". */
    fun safe(value: String?): String = value
        ?.replace(Regex("""JP:-?[0-9.]+:-?[0-9.]+:"""), "JP:~:~:")
        ?: "none"

    /**
     * Debug-only operational diagnostics.
     */
    fun record(
        context: Context,
        event: String,
        latest: Map<String, String> = emptyMap(),
        sync: Boolean = false,
        now: Instant = Instant.now(),
    ) {
        if (!enabled()) return
        // Any storage failure is swallowed so diagnostics don't throw into the caller.
        runCatching {
            synchronized(lock) {
                val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                val previous = prefs.getString(LOG, "").orEmpty().lines().filter { it.isNotBlank() }
                val lines = (previous + "$now ${safe(event)}")
                    .takeLast(LOG_LIMIT)
                    .joinToString("\n")
                val editor = prefs.edit().putString(LOG, lines)
                latest.forEach { (key, value) -> editor.putString(key, safe(value)) }
                // commit writes synchronously, while apply queues the write in the background.
                if (sync) editor.commit() else editor.apply()
            }
        }
    }

    fun latest(context: Context, key: String): String? =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, null)

    /**
     * Returns lines oldest first; a missing or empty log yields an empty list.
     */
    fun log(context: Context): List<String> =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(LOG, "").orEmpty()
            .lines()
            .filter { it.isNotBlank() }
}
