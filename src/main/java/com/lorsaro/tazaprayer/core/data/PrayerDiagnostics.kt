/*
 * Debug-logs an event string, and runCatching discards any exception that Log.d throws.
 */
package com.lorsaro.tazaprayer.core.data

import android.util.Log

object PrayerDiagnostics {
    fun emit(event: String) {
        runCatching { Log.d("PrayerDiagnostics", event) }
    }
}
