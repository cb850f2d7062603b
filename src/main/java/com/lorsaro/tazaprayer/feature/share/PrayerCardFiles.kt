/*
 * Renders a share model to a PNG in the app cache and maps that file to a content URI. Call create
 * first, because uri expects the file that create returns.
 */
package com.lorsaro.tazaprayer.feature.share

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

object PrayerCardFiles {
    fun create(
        context: Context,
        model: PrayerShareModel,
    ): PrayerCardArtifact {
        val directory = File(context.cacheDir, "prayer-cards").apply {
            mkdirs()
            // Deletes earlier files so that only this fixed-name card remains; a null listing
            // skips the deletion.
            listFiles()?.forEach(File::delete)
        }
        val bitmap = PrayerCardRenderer.render(model, MonthlyTimetableFiles.brandLogo(context))
        val file = File(directory, "taza-prayer-card.png")
        // check throws if compression fails, and use still closes the stream.
        FileOutputStream(file).use { outputStream ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream))
        }
        return PrayerCardArtifact(model, bitmap, file)
    }

    /**
     * getUriForFile throws unless a FileProvider with this package-based authority covers the
     * cache folder.
     */
    fun uri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
