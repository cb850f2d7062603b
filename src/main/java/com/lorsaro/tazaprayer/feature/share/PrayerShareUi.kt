/*
 * Two Compose screens for sharing prayer times. PrayerCardPreview shows an already rendered card
 * bitmap with a share action. MonthlyTimetableSharePresentation draws from a DataState of the
 * monthly preview and passes the model on screen back through callbacks for month navigation,
 * image sharing and PDF export. Neither keeps state of its own: the caller owns the state and busy
 * flag and must supply new values after each callback. Every visible string is given in two
 * languages through language.copy.
 */
package com.lorsaro.tazaprayer.feature.share

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lorsaro.tazaprayer.core.designsystem.TazaAction
import com.lorsaro.tazaprayer.core.designsystem.TazaPage
import com.lorsaro.tazaprayer.core.designsystem.StatusNotice
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.core.model.DataState

@Composable
fun PrayerCardPreview(artifact: PrayerCardArtifact, language: UiLanguage, onShare: () -> Unit) = TazaPage(language.copy("Pratonton Kad Waktu Solat", "Prayer Card Preview"), scrollable = true, compact = true) {
    // Fit inside a 0.8 aspect box keeps the whole card visible; a bitmap with another ratio is
    // letterboxed rather than cropped.
    Image(
        bitmap = artifact.bitmap.asImageBitmap(),
        contentDescription = language.copy("Pratonton kad waktu solat", "Prayer-time card preview"),
        modifier = Modifier.fillMaxWidth().aspectRatio(0.8f).testTag("prayer_card_preview"),
        contentScale = ContentScale.Fit,
    )
    TazaAction(language.copy("Kongsi Kad Solat", "Share Prayer Card"), "share_prayer_card", onClick = onShare)
}

@Composable
fun MonthlyTimetableSharePresentation(
    state: DataState<MonthlyTimetablePreview>,
    location: String,
    language: UiLanguage,
    busy: Boolean,
    onPrevious: (MonthlyTimetableModel) -> Unit,
    onNext: (MonthlyTimetableModel) -> Unit,
    onImage: (MonthlyTimetableModel) -> Unit,
    onPdf: (MonthlyTimetableModel) -> Unit,
    onCancel: () -> Unit,
) = TazaPage(language.copy("Kongsi Jadual Waktu Solat", "Share Prayer Timetable"), scrollable = true, compact = true) {
    // ready is null for every state except Ready. While loading or on error the header still
    // renders, but its arrows are disabled and the date range is hidden.
    val ready = (state as? DataState.Ready)?.value
    Text(location, style = MaterialTheme.typography.titleMedium)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // The arrows are disabled while busy so navigation cannot start during an image or PDF
        // job. A click hands over the model currently shown, and the caller decides what to load
        // from it.
        OutlinedButton(
            onClick = { ready?.let { onPrevious(it.model) } },
            modifier = Modifier.heightIn(48.dp).testTag("share_monthly_previous"),
            enabled = ready != null && !busy,
        ) { Text("‹", maxLines = 1, softWrap = false) }
        // weight(1f) gives the title column all the width left between the two arrows. Until a
        // model is ready, a generic month label stands in for the title.
        Column(
            Modifier.weight(1f).padding(horizontal = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { Text(ready?.model?.title ?: language.copy("Bulan Hijrah", "Hijri month"), style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center, modifier = Modifier.testTag("share_monthly_title")) ; ready?.let { Text(it.model.gregorianRange, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, modifier = Modifier.testTag("share_monthly_range")) } }
        OutlinedButton(
            onClick = { ready?.let { onNext(it.model) } },
            modifier = Modifier.heightIn(48.dp).testTag("share_monthly_next"),
            enabled = ready != null && !busy,
        ) { Text("›", maxLines = 1, softWrap = false) }
    }
    // Unavailable shows its own reason, while PermissionDenied and Stale share one generic
    // message. So a Stale state shows no preview image.
    when (state) {
        is DataState.Ready -> {
            Image(
                state.value.preview.asImageBitmap(),
                language.copy("Pratonton jadual waktu solat bulanan", "Monthly prayer timetable preview"),
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().aspectRatio(0.75f).testTag("monthly_timetable_preview"),
            )
            // Only the image button changes its label while busy. The PDF button keeps its label,
            // but both buttons are disabled together.
            TazaAction(
                if (busy) language.copy("Menyediakan…", "Preparing…") else language.copy("Kongsi sebagai Imej", "Share as Image"),
                "share_monthly_image",
                enabled = !busy,
                onClick = { onImage(state.value.model) },
            )
            TazaAction(language.copy("Eksport PDF", "Export PDF"), "share_monthly_pdf", enabled = !busy, onClick = { onPdf(state.value.model) })
        }
        is DataState.Unavailable -> StatusNotice(state.reason, true)
        is DataState.PermissionDenied,
        is DataState.Stale,
        -> StatusNotice(MonthlyTimetable.unavailableMessage(language), true)
        DataState.Loading -> Text(language.copy("Menyediakan jadual…", "Preparing timetable…"), style = MaterialTheme.typography.bodySmall)
    }
    // Cancel stays enabled in every state, including while busy, so the user can always leave the
    // screen.
    TextButton(onCancel, Modifier.fillMaxWidth().padding(top = 4.dp).testTag("share_monthly_cancel")) {
        Text(language.copy("Batal", "Cancel"))
    }
}
