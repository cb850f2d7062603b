/*
 * Builds the shared PrayerGraph once per process, then runs notification upkeep at startup.
 */
package com.lorsaro.tazaprayer

import android.app.Application

import com.lorsaro.tazaprayer.platform.alarm.PrayerTimeNotifications

internal class PrayerApplication : Application() {
    /**
     * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var graph: PrayerGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = PrayerGraph(this)
        // Errors from notification upkeep are ignored.
        runCatching {
            // One runCatching covers all three steps, so a failure skips the ones after it.
            PrayerTimeNotifications.retireStale(this)
            PrayerTimeNotifications.recoverInterrupted(this)
            PrayerTimeNotifications.scheduleRetirement(this)
        }
    }
}
