/*
 * Stops any current azan occurrence before saving the voice recording chosen for the prayer.
 */
package com.lorsaro.tazaprayer

import com.lorsaro.tazaprayer.core.model.PrayerId

internal suspend fun selectVoiceRecording(graph: PrayerGraph, id: PrayerId, voice: String) {
    graph.azan.stopCurrentOccurrence()
    graph.preferences.selectRecording(id, voice)
}
