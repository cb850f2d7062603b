/*
 * Pairs a share model with its rendered bitmap and the written file.
 */
package com.lorsaro.tazaprayer.feature.share

import android.graphics.Bitmap
import java.io.File

data class PrayerCardArtifact(
    val model: PrayerShareModel,
    val bitmap: Bitmap,
    val file: File,
)
