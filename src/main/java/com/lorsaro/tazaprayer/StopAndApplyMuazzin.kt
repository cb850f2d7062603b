/*
 * Stops the current azan occurrence before applying the muazzin profile through applyMuazzinToAll.
 */
package com.lorsaro.tazaprayer

internal suspend fun stopAndApplyMuazzin(graph: PrayerGraph, profile: String) {
    graph.azan.stopCurrentOccurrence()
    graph.preferences.applyMuazzinToAll(profile)
}
