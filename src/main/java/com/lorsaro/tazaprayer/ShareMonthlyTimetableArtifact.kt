/*
 * Builds the shareable monthly timetable file in a coroutine and returns the resulting artifact.
 * It chooses between the PDF and image generators of MonthlyTimetableFiles by export kind.
 */
package com.lorsaro.tazaprayer

import com.lorsaro.tazaprayer.feature.share.MonthlyExportKind
import com.lorsaro.tazaprayer.feature.share.MonthlyTimetableArtifact
import com.lorsaro.tazaprayer.feature.share.MonthlyTimetableFiles
import com.lorsaro.tazaprayer.feature.share.MonthlyTimetableModel

import kotlinx.coroutines.CoroutineScope

internal class ShareMonthlyTimetableArtifact(
    private val kind: MonthlyExportKind,
    private val activity: MainActivity,
    private val model: MonthlyTimetableModel,
) : suspend (CoroutineScope) -> MonthlyTimetableArtifact {
    override suspend fun invoke(scope: CoroutineScope): MonthlyTimetableArtifact =
        if (kind == MonthlyExportKind.PDF) {
            MonthlyTimetableFiles.createPdf(activity, model)
        } else {
            MonthlyTimetableFiles.createImage(activity, model)
        }
}
