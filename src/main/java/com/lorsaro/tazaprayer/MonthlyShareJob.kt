/*
 * Builds the month's shareable timetable preview and publishes each stage into one Compose state:
 * Loading first, then Unavailable or Ready. The selected zone is read once, at the start of run.
 * Loading the timetable and rendering its image run on the default dispatcher. A failure from the
 * loader shows the same unavailable message as a missing zone. Each run overwrites whatever the
 * state held before.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.feature.share.MonthlyTimetable
import com.lorsaro.tazaprayer.feature.share.MonthlyTimetableFiles
import com.lorsaro.tazaprayer.feature.share.MonthlyTimetableLoader
import com.lorsaro.tazaprayer.feature.share.MonthlyTimetablePreview
import com.lorsaro.tazaprayer.feature.share.MonthlyTimetableRenderer

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MonthlyShareJob(
    private val language: UiLanguage,
    private val monthlyShare: MutableState<DataState<MonthlyTimetablePreview>>,
    private val zone: State<String?>,
    private val activity: MainActivity,
    private val graph: PrayerGraph,
    private val anchor: LocalDate,
    private val zoneLabel: String,
    private val hour12: Boolean,
    private val hijriAdjustment: Int,
) {
    suspend fun run() {
            // Every run starts from Loading, so a previous Ready preview is replaced before any
            // other step.
            monthlyShare.value = DataState.Loading
            val selection = zone.value
            // With no zone selected nothing can be loaded, so the loader is never called.
            if (selection == null) {
                monthlyShare.value =
                    DataState.Unavailable(
                        MonthlyTimetable.unavailableMessage(language)
                    )
                return
            }
            val preview = withContext(Dispatchers.Default) {
                // getOrNull turns a thrown exception into null, and the Elvis then returns
                // Unavailable early from withContext, which skips rendering.
                val model = runCatching {
                    MonthlyTimetableLoader.load(
                        repository = graph.repository,
                        calendar = graph.calendar,
                        zone = selection,
                        anchor = anchor,
                        location = zoneLabel,
                        language = language,
                        hour12 = hour12,
                        hijriAdjustment = hijriAdjustment,
                    )
                }.getOrNull() ?: return@withContext DataState.Unavailable(
                    MonthlyTimetable.unavailableMessage(language)
                )
                // Only the loader call is inside runCatching. An exception from brandLogo or
                // renderImage propagates out of run and leaves the state at Loading.
                DataState.Ready(
                    MonthlyTimetablePreview(
                        model = model,
                        preview = MonthlyTimetableRenderer.renderImage(
                            model = model,
                            logo = MonthlyTimetableFiles.brandLogo(activity),
                        ),
                    )
                )
            }
            // This is the only write of the result, whether it is Ready or Unavailable.
            monthlyShare.value = preview
    }
}
