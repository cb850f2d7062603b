/*
 * Writes monthly timetable exports into a cache subdirectory and turns them into shareable content
 * URIs. Each create call first runs prepare to clear old files, then has MonthlyTimetableRenderer
 * draw the model, streams the result to disk, releases the rendered object and wraps the file in a
 * MonthlyTimetableArtifact.
 */
package com.lorsaro.tazaprayer.feature.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.core.content.FileProvider

import com.lorsaro.tazaprayer.R

import java.io.File
import java.io.FileOutputStream

internal object MonthlyTimetableFiles {
    private const val DIRECTORY = "prayer-timetables"

    /**
     * Any exception while decoding becomes null, so callers get an optional logo rather than a
     * crash.
     */
    fun brandLogo(context: Context): Bitmap? = runCatching {
        BitmapFactory.decodeResource(
            context.resources,
            R.drawable.taza_innovative_tech_logo
        )
    }.getOrNull()

    /**
     * Creates the folder on demand; the mkdirs result is ignored, so an existing folder is fine.
     */
    fun directory(context: Context): File = File(
        context.cacheDir,
        DIRECTORY
    ).also { it.mkdirs() }

    fun fileName(
        model: MonthlyTimetableModel,
        kind: MonthlyExportKind
    ): String = "${model.fileStem}.${kind.extension}"

    fun createImage(
        context: Context,
        model: MonthlyTimetableModel,
        logo: Bitmap? = brandLogo(context)
    ): MonthlyTimetableArtifact {
        val file = prepare(context, model, MonthlyExportKind.IMAGE)
        val bitmap = MonthlyTimetableRenderer.renderImage(model, logo)
        try {
            // check throws IllegalStateException when compress reports failure.
            FileOutputStream(file).use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
            }
        } finally {
            // Runs even if writing throws, so the bitmap's pixel memory is freed on every path.
            bitmap.recycle()
        }
        return MonthlyTimetableArtifact(model, MonthlyExportKind.IMAGE, file)
    }

    fun createPdf(
        context: Context,
        model: MonthlyTimetableModel,
        logo: Bitmap? = brandLogo(context)
    ): MonthlyTimetableArtifact {
        val file = prepare(context, model, MonthlyExportKind.PDF)
        val document = MonthlyTimetableRenderer.renderPdf(model, logo)
        try {
            FileOutputStream(file).use { output -> document.writeTo(output) }
        } finally {
            document.close()
        }
        return MonthlyTimetableArtifact(model, MonthlyExportKind.PDF, file)
    }

    /**
     * The authority must match a FileProvider declared for this package.
     */
    fun uri(context: Context, file: File): Uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file
    )

    // Removes exports of other timetables and any stale copy of the target file.
    private fun prepare(
        context: Context,
        model: MonthlyTimetableModel,
        kind: MonthlyExportKind
    ): File {
        val directory = directory(context)
        // Files sharing this stem are kept, so the other format of the same timetable survives.
        directory.listFiles()
            ?.filterNot { it.name.startsWith(model.fileStem) }
            ?.forEach { it.delete() }
        return File(directory, fileName(model, kind)).apply { delete() }
    }
}
