/*
 * Adds one to today's tasbih count. Only when the returned result says the target was reached does
 * it mark the day completed, play completion feedback and store the reached count for celebration.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState

import com.lorsaro.tazaprayer.core.data.TasbihPreferences
import com.lorsaro.tazaprayer.platform.audio.TasbihCompletionFeedback

import java.time.LocalDate

internal suspend fun incrementTasbih(
    preferences: TasbihPreferences,
    today: LocalDate,
    activity: MainActivity,
    celebrationTarget: MutableState<Int?>,
) {
    val result = preferences.increment(today)
    if (!result.reachedTarget) return
    preferences.markCompleted(today)
    TasbihCompletionFeedback.play(activity)
    celebrationTarget.value = result.count
}
