/*
 * Pairs a monthly timetable model with its rendered bitmap for display before sharing.
 */
package com.lorsaro.tazaprayer.feature.share

import android.graphics.Bitmap

data class MonthlyTimetablePreview(
    val model: MonthlyTimetableModel,
    val preview: Bitmap,
)
