/*
 * Keeps a tasbih counter, an optional target and a set of completed days in a Preferences
 * DataStore. The count is tied to a session date, so reads for a different date return 0 and a new
 * day starts from zero without an explicit reset. Each write runs inside store.edit and copies its
 * result out through a local var, so callers get values from the same snapshot that was written.
 * Completed days are stored as ISO date strings and trimmed to a 120-day window whenever one is
 * marked.
 */
package com.lorsaro.tazaprayer.core.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TasbihPreferences(private val store: DataStore<Preferences>) {
    private val countKey = intPreferencesKey("tasbih_count")
    private val targetKey = intPreferencesKey("tasbih_target")
    private val sessionDateKey = stringPreferencesKey("tasbih_session_date")
    private val completedDatesKey = stringSetPreferencesKey("tasbih_completed_dates")

    /**
     * Emits again on every store change; the target is 33 when the key was never written, and a
     * stored 0 or out-of-range value becomes null.
     */
    fun state(date: LocalDate): Flow<TasbihState> = store.data.map { preferences ->
        TasbihState(
            count = preferences.countFor(date),
            target = decodeTarget(preferences[targetKey] ?: DEFAULT_TARGET),
            sessionDate = date
        )
    }

    suspend fun increment(date: LocalDate): TasbihIncrement {
        var result = TasbihIncrement(0, false)
        store.edit {
            val current = it.countFor(date)
            // Saturates instead of overflowing, so a count already at Int.MAX_VALUE stays there.
            val count = if (current == Int.MAX_VALUE) current else current + 1
            val target = decodeTarget(it[targetKey] ?: DEFAULT_TARGET)
            it[sessionDateKey] = date.toString()
            it[countKey] = count
            // Only the exact hit reports true: with target 33 the step from 32 to 33 does, but
            // later taps past 33 do not.
            result = TasbihIncrement(count, target != null && count == target)
        }
        return result
    }

    suspend fun setTarget(target: Int?) {
        require(target == null || target in 1..9999)
        // Null is written as 0, which decodeTarget reads back as null, keeping "no target"
        // distinct from a missing key that yields 33.
        store.edit { it[targetKey] = target ?: 0 }
    }

    /**
     * Returns the count as it read for this date before clearing, a value restoreCount can write
     * back.
     */
    suspend fun reset(date: LocalDate): Int {
        var previous = 0
        store.edit {
            previous = it.countFor(date)
            it[sessionDateKey] = date.toString()
            it[countKey] = 0
        }
        return previous
    }

    suspend fun restoreCount(date: LocalDate, count: Int) {
        store.edit {
            it[sessionDateKey] = date.toString()
            it[countKey] = count.coerceAtLeast(0)
        }
    }

    suspend fun markCompleted(date: LocalDate): Boolean {
        var added = false
        store.edit {
            val key = date.toString()
            val existing = it[completedDatesKey].orEmpty()
            added = key !in existing
            // With 120 days, earliest is date minus 119, giving a 120-day inclusive window; stored
            // dates after date and unparseable strings are dropped too.
            val earliest = date.minusDays(COMPLETION_HISTORY_DAYS - 1L)
            // Keep only parseable dates inside the retained history window.
            it[completedDatesKey] = (existing + key).filterTo(mutableSetOf()) { stored ->
                runCatching { LocalDate.parse(stored) in earliest..date }.getOrDefault(false)
            }
        }
        return added
    }

    fun completionDays(
        through: LocalDate,
        days: Int = 14
    ): Flow<List<TasbihCompletionDay>> {
        // Days must fit the retained window because older dates are pruned; the list runs newest
        // first, from through back to through minus days-1.
        require(days in 1..COMPLETION_HISTORY_DAYS.toInt())
        return store.data.map { preferences ->
            val completed = preferences[completedDatesKey].orEmpty()
            (0 until days).map { offset ->
                val date = through.minusDays(offset.toLong())
                TasbihCompletionDay(date, date.toString() in completed)
            }
        }
    }

    // The stored count only applies to the session date it was saved for.
    private fun Preferences.countFor(date: LocalDate): Int =
        if (this[sessionDateKey] == null || this[sessionDateKey] == date.toString()) {
            (this[countKey] ?: 0).coerceAtLeast(0)
        } else {
            // A count saved for another date reads as 0 but stays stored until the next write
            // replaces it.
            0
        }

    /**
     * Accepts the same 1..9999 range that setTarget requires.
     */
    private fun decodeTarget(stored: Int): Int? = stored.takeIf { it in 1..9999 }

    private companion object {
        const val DEFAULT_TARGET = 33
        const val COMPLETION_HISTORY_DAYS = 120L
    }
}
