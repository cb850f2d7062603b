/*
 * Shared Compose building blocks for the app's screens: a page scaffold, cards, buttons, notices,
 * prayer and sunrise rows, and a two-option selector. Every visible string goes through
 * UiLanguage.copy, which picks one of two paired texts. TazaPage reads LocalSubpage and
 * LocalDestination, so whatever provides them decides the header size and the background pattern.
 * DataPanel turns a DataState into either the caller's content or a notice with a button that
 * calls back to the caller. PrayerRow and SunriseRow share one layout, so their time columns line
 * up in a list.
 */
package com.lorsaro.tazaprayer.core.designsystem

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsaro.tazaprayer.core.model.AudibleMode
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.PrayerAudioSetting
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.core.model.TimeMarker

/**
 * Defaults to false. When a provider sets it to true, TazaPage forces the compact brand header on
 * every page below it.
 */
val LocalSubpage = staticCompositionLocalOf { false }
/**
 * Defaults to "today". TazaPage passes the current value to IslamicPattern as its destination.
 */
val LocalDestination = staticCompositionLocalOf { "today" }

/**
 * Only UiLanguage.BM returns the first string. Every other value returns the second, so en is the
 * fallback for any language added later.
 */
fun UiLanguage.copy(bm: String, en: String): String = if (this == UiLanguage.BM) bm else en

/**
 * Maghrib is spelled the same in both languages, so it skips copy. The when has no else branch, so
 * this will not compile until every PrayerId value is handled here.
 */
fun prayerName(id: PrayerId, language: UiLanguage): String = when (id) {
    PrayerId.FAJR -> language.copy("Subuh", "Fajr")
    PrayerId.DHUHR -> language.copy("Zohor", "Dhuhr")
    PrayerId.ASR -> language.copy("Asar", "Asr")
    PrayerId.MAGHRIB -> "Maghrib"
    PrayerId.ISHA -> language.copy("Isyak", "Isha")
}

@Composable
fun TazaPage(title: String, modifier: Modifier = Modifier, branded: Boolean = true, fitted: Boolean = false, scrollable: Boolean = false, compact: Boolean = false, padded: Boolean = true, applySystemInsets: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Surface(modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The constraints let the page read maxWidth for its padding. TopCenter alignment centres
        // the width-capped column on wide screens.
        BoxWithConstraints(if (applySystemInsets) Modifier.systemBarsPadding() else Modifier, contentAlignment = Alignment.TopCenter) {
            // matchParentSize puts the pattern behind the column without changing the Box's
            // measured size.
            IslamicPattern(Modifier.matchParentSize(), destination = LocalDestination.current)
            // Unpadded pages get 0dp. Widths up to and including 360dp get 12dp, so a 360dp-wide
            // phone gets 12dp and a 411dp phone gets 16dp.
            val horizontal = if (!padded) 0.dp else if (maxWidth <= 360.dp) 12.dp else 16.dp
            // Large font scales and short screens always scroll, even for fitted pages.
            val alwaysScroll = LocalDensity.current.fontScale >= 1.3f || LocalConfiguration.current.screenHeightDp < 520
            // Scrolling is dropped only when the page is fitted, not marked scrollable, and not
            // under alwaysScroll. A fitted page at font scale 1.3 still scrolls.
            val scroll = if (fitted && !scrollable && !alwaysScroll) Modifier else Modifier.verticalScroll(rememberScrollState())
            // The scroll modifier comes before padding, so the padding scrolls with the content.
            // Fitted pages use the tighter 6dp vertical padding and 4dp spacing.
            Column(Modifier.widthIn(max = 680.dp).fillMaxWidth().then(scroll).padding(horizontal = horizontal, vertical = if (fitted) 6.dp else 12.dp), verticalArrangement = Arrangement.spacedBy(if (fitted) 4.dp else 8.dp), horizontalAlignment = Alignment.Start) {
                // The header is compact when the caller asks for it, when the page is fitted, or
                // when LocalSubpage is true.
                if (branded) TazaBrandHeader(compact = compact || fitted || LocalSubpage.current)
                // No title is drawn when it is empty or equals the literal brand string. A drawn
                // title is marked as a heading for accessibility navigation.
                if (title.isNotEmpty() && title != "TAZA Prayer") Text(title, Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
                content()
            }
        }
    }
}

@Composable
fun TazaCard(modifier: Modifier = Modifier, container: Color = MaterialTheme.colorScheme.surface, ink: Color = MaterialTheme.colorScheme.onSurface, spacing: Dp = 8.dp, elevation: Dp = 1.dp, content: @Composable ColumnScope.() -> Unit) {
    // Tonal elevation is 0, so the container colour is not tinted. Only the shadow depends on the
    // elevation argument. The outline is drawn at 25% alpha.
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(TazaTokens.CardRadius), color = container, contentColor = ink, tonalElevation = 0.dp, shadowElevation = elevation, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = .25f))) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(spacing), horizontalAlignment = Alignment.Start) { content() }
    }
}

/**
 * Fills the width with a minimum height of TazaTokens.Touch. The tag is the handle that UI tests
 * use to find each button.
 */
@Composable
fun TazaAction(label: String, tag: String, enabled: Boolean = true, onClick: () -> Unit) = Button(onClick, Modifier.fillMaxWidth().heightIn(min = TazaTokens.Touch).testTag(tag), enabled = enabled) { Text(label) }

/**
 * The Polite live region makes accessibility services announce the text when it changes. Error
 * semantics carrying the message are added only when error is true. Semantics come before
 * background and padding, so they cover the whole padded box.
 */
@Composable
fun StatusNotice(message: String, error: Boolean = false) = Text(message, Modifier.fillMaxWidth().semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite; if (error) error(message) }.background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp)).padding(16.dp), color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)

/**
 * Only Ready hands a value to ready. Stale, Unavailable and PermissionDenied each show a notice
 * and a button, and all three buttons call the same onRetry despite their different labels and
 * tags. Loading offers no action.
 */
@Composable
fun <T> DataPanel(state: DataState<T>, language: UiLanguage, onRetry: () -> Unit, ready: @Composable (T) -> Unit) {
    when (state) {
        // The indicator and text go straight into the caller's layout scope with no wrapper, so
        // their arrangement depends on where DataPanel is placed.
        DataState.Loading -> { CircularProgressIndicator(); Text(language.copy("Sedang memuatkan…", "Loading…")) }
        is DataState.Ready -> ready(state.value)
        is DataState.Stale -> { StatusNotice(language.copy("Data ini sudah tamat tempoh. Semak sumber data.", "This data has expired. Check data sources.")); TazaAction(language.copy("Muat semula", "Refresh"), "data_refresh", onClick = onRetry) }
        is DataState.Unavailable -> { StatusNotice(language.copy("Data belum tersedia. Lihat maklumat sumber untuk status liputan.", "Data is unavailable. See source information for coverage status."), true); TazaAction(language.copy("Maklumat sumber", "Source information"), "data_retry", onClick = onRetry) }
        is DataState.PermissionDenied -> { StatusNotice(language.copy("Akses tidak diberikan: ", "Permission denied: ") + state.capability); TazaAction(language.copy("Pilihan manual", "Manual options"), "data_manual", onClick = onRetry) }
    }
}


@Composable
private fun AudioGlyph(setting: PrayerAudioSetting, active: Boolean) {
    // The glyph uses the same ink as PrayerRow, so it stays readable on the highlighted container
    // when the row is active.
    val primary = if (active) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurface
    // Speaker glyph drawn on a 24-unit grid scaled to the canvas width.
    Canvas(Modifier.size(24.dp)) {
        // One unit is a twenty-fourth of the canvas width. For example, a 24dp canvas at density 2
        // is 48px wide, which gives u = 2px and a stroke of 3.6px.
        val u=size.width/24f
        // The closed outline runs from a box (3 to 7 across, 9 to 15 down) out to a cone whose
        // wide edge spans 5 to 19 at x = 12.
        drawPath(Path().apply { moveTo(3*u,9*u); lineTo(7*u,9*u); lineTo(12*u,5*u); lineTo(12*u,19*u); lineTo(7*u,15*u); lineTo(3*u,15*u); close() }, color = primary, style = Stroke(1.8f*u))
        // Muted draws two crossing strokes between (16,9)-(22,15) and (22,9)-(16,15). The unmuted
        // branch draws a single chevron pointing right.
        if (setting.muted) { drawLine(primary, Offset(16*u,9*u), Offset(22*u,15*u), 1.8f*u); drawLine(primary, Offset(22*u,9*u), Offset(16*u,15*u), 1.8f*u) }
        else { drawLine(primary, Offset(17*u,8*u), Offset(20*u,12*u), 1.8f*u); drawLine(primary, Offset(20*u,12*u), Offset(17*u,16*u), 1.8f*u) }
    }
}

@Composable
fun PrayerRow(timeLabel: String, setting: PrayerAudioSetting, language: UiLanguage, onMuteChanged: (PrayerId, Boolean) -> Unit, active: Boolean = false, completed: Boolean? = null, onCompletedChanged: (Boolean) -> Unit = {}, completionEnabled: Boolean = true) {
    val name = prayerName(setting.prayerId, language)
    // lastAudibleMode only matters when the prayer is not muted. Any mode other than SHORT_SOUND
    // is labelled as the full azan.
    val status = if (setting.muted) language.copy("Senyap", "Muted") else if (setting.lastAudibleMode == AudibleMode.SHORT_SOUND) language.copy("Bunyi ringkas", "Brief sound") else language.copy("Azan penuh", "Full azan")
    // The action text always describes the opposite of the current muted state, matching what a
    // tap will do.
    val action = if (setting.muted) language.copy("Aktifkan semula setiap hari", "Unmute daily") else language.copy("Matikan setiap hari", "Mute daily")
    val rowBg = if (active) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface
    val ink = if (active) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurface
    Row(Modifier.fillMaxWidth().background(rowBg, RoundedCornerShape(8.dp)).heightIn(min = TazaTokens.Touch).padding(start = 12.dp, end = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // A null completed means no completion logging here, so the prayer-type icon takes the
        // toggle's place.
        if (completed != null) {
            // A tap sends the inverted value. The description has three cases: disabled and not
            // completed reads as not started, disabled and completed reads as completed, and
            // enabled adds a hint naming the next action. The state description checks completed
            // first. Tags come from the lowercased enum name, for example prayer_log_toggle_fajr.
            IconButton(onClick = { onCompletedChanged(!completed) }, modifier = Modifier.size(TazaTokens.Touch).testTag("prayer_log_toggle_${setting.prayerId.name.lowercase()}").semantics(mergeDescendants=false) { contentDescription = if (!completionEnabled && !completed) language.copy("$name, belum bermula. Boleh ditanda selepas masuk waktu", "$name, not started yet. Available once its prayer time begins") else if (!completionEnabled) language.copy("$name, selesai", "$name, completed") else language.copy("$name, ${if (completed) "selesai" else "belum ditanda"}. ${if (completed) "Tandakan belum selesai" else "Tandakan selesai"}", "$name, ${if (completed) "completed" else "not completed"}. ${if (completed) "Mark not completed" else "Mark completed"}"); stateDescription = if (completed) language.copy("Selesai", "Completed") else if (!completionEnabled) language.copy("Belum bermula", "Not started") else language.copy("Belum ditanda", "Not completed") }, enabled = completionEnabled) {
                // A disabled toggle draws its glyph at 38% alpha of the row ink.
                Text(if (completed) "✓" else "○", color = if (completionEnabled) ink else ink.copy(alpha = 0.38f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            // valueOf throws if TimeMarker has no constant with exactly the same name as the
            // PrayerId.
            PrayerTypeIcon(marker = TimeMarker.valueOf(setting.prayerId.name), modifier = Modifier.padding(end = 8.dp))
        }
        // At font scale 1.3 or above, name and time stack in one weighted column so neither is
        // squeezed. Otherwise they share one line.
        if (LocalDensity.current.fontScale >= 1.3f) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(name, color = ink, fontWeight = FontWeight.SemiBold); Text(timeLabel, color = ink, style = MaterialTheme.typography.titleMedium.copy(fontFeatureSettings = "tnum"))
            }
        } else {
            Text(name, Modifier.weight(1f), color = ink, fontWeight = FontWeight.SemiBold)
            // Labels containing a space, such as "5:42 AM", get 100dp; others, such as "05:42",
            // get 64dp. Tabular figures keep the digits aligned from row to row.
            Text(timeLabel, Modifier.width(if (timeLabel.contains(" ")) 100.dp else 64.dp), color = ink, textAlign = TextAlign.End, style = MaterialTheme.typography.titleMedium.copy(fontFeatureSettings = "tnum"))
        }
        Column(modifier = Modifier.widthIn(max = 88.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The callback receives the prayer and the inverted muted flag. The row does not
            // change its own state, so the caller must supply an updated setting.
            IconButton(onClick = { onMuteChanged(setting.prayerId, !setting.muted) }, modifier = Modifier.size(TazaTokens.Touch).testTag("azan_toggle_${setting.prayerId.name.lowercase()}").semantics(mergeDescendants = false) { contentDescription = "$name, $status, $action"; stateDescription = status }) { AudioGlyph(setting = setting, active = active) }
        }
    }
}

@Composable
fun SunriseRow(timeLabel: String, language: UiLanguage) {
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    // mergeDescendants makes accessibility read the icon, label and time as a single item.
    Row(
        Modifier.fillMaxWidth().heightIn(min = TazaTokens.Touch)
            .testTag("sunrise_row")
            .semantics(mergeDescendants = true) {}
            .padding(start = 12.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PrayerTypeIcon(TimeMarker.SUNRISE, Modifier.padding(end = 8.dp))
        if (LocalDensity.current.fontScale >= 1.3f) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(language.copy("Syuruk", "Sunrise"), color = ink)
                Text(timeLabel, color = ink, style = MaterialTheme.typography.titleMedium.copy(fontFeatureSettings = "tnum"))
            }
        } else {
            Text(language.copy("Syuruk", "Sunrise"), Modifier.weight(1f), color = ink)
            Text(timeLabel, Modifier.width(if (timeLabel.contains(" ")) 100.dp else 64.dp), color = ink, textAlign = TextAlign.End, style = MaterialTheme.typography.titleMedium.copy(fontFeatureSettings = "tnum"))
        }
        // This touch-sized spacer stands where PrayerRow has its mute button, so sunrise's time
        // lines up with the prayer times.
        Spacer(Modifier.width(TazaTokens.Touch))
    }
}

@Composable
fun TimetableSegments(calendarSelected: Boolean, language: UiLanguage, onSelect: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp)).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        // false is the prayer-times option and true is the calendar option, so prayer times always
        // come first.
        for (mode in listOf(false, true)) {
            SegmentOption(mode, calendarSelected, language, Modifier.weight(1f), onSelect)
        }
    }
}

@Composable
private fun SegmentOption(calendar: Boolean, calendarSelected: Boolean, language: UiLanguage, modifier: Modifier, onSelect: (Boolean) -> Unit) {
    // An option counts as selected when its mode equals calendarSelected, so exactly one of the
    // two is selected at a time.
    val selected = calendarSelected == calendar
    val bg = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface
    // The Tab role and the selected flag let accessibility services report this as a tab. A tap
    // sends this option's mode even when it is already selected.
    Box(modifier.heightIn(min = TazaTokens.Touch).testTag(if (calendar) "timetable_calendar" else "timetable_prayers").background(bg, RoundedCornerShape(12.dp)).selectable(selected = selected, onClick = { onSelect(calendar) }, role = Role.Tab).padding(horizontal = 8.dp), contentAlignment = Alignment.Center) {
        val label = if (calendar) language.copy("Kalendar Islam", "Islamic Calendar") else language.copy("Waktu Solat", "Prayer Times")
        val ink = if (selected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurface
        Text(label, color = ink, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}
