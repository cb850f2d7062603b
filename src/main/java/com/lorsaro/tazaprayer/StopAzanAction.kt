/*
 * Suspending callable that stops the current azan occurrence through the shared graph.
 */
package com.lorsaro.tazaprayer

internal class StopAzanAction(private val graph: PrayerGraph) {
    suspend operator fun invoke() {
        graph.azan.stopCurrentOccurrence()
    }
}
