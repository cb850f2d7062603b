/*
 * Stops the current azan occurrence through the graph's azan object.
 */
package com.lorsaro.tazaprayer

internal suspend fun stopAzanOccurrence(graph: PrayerGraph) {
    graph.azan.stopCurrentOccurrence()
}
