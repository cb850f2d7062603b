/*
 * Stores whether the Friday reminder is enabled, then reconciles the reminder.
 */
package com.lorsaro.tazaprayer

internal suspend fun setFridayReminderEnabled(graph: PrayerGraph, enabled: Boolean) {
    graph.fridayPreferences.setEnabled(enabled)
    graph.fridayReminder.reconcile(true)
}
