/*
 * Publishes today's prayer schedule rows from the graph's azan component into produceState.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.ProduceStateScope
import com.lorsaro.tazaprayer.platform.alarm.NativeAzanCoordinator

internal suspend fun ProduceStateScope<List<NativeAzanCoordinator.PrayerScheduleRow>>.loadTodaysSchedule(graph: PrayerGraph) {
    value = graph.azan.todaysSchedule()
}
