/*
 * Stores the Friday reminder lead minutes, then reconciles the reminder.
 */
package com.lorsaro.tazaprayer

internal suspend fun setFridayLeadMinutes(graph: PrayerGraph, minutes: Int) {
    graph.fridayPreferences.setLeadMinutes(minutes)
    graph.fridayReminder.reconcile(true)
}
