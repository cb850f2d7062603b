/*
 * Bundles a written timetable export file with its model and format.
 */
package com.lorsaro.tazaprayer.feature.share

import java.io.File

internal data class MonthlyTimetableArtifact(
    val model: MonthlyTimetableModel,
    val kind: MonthlyExportKind,
    val file: File
)
