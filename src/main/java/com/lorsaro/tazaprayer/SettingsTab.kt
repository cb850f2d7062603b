/*
 * Builds the settings screen from several flows: presentation preferences, per-prayer audio
 * settings, zone and Friday reminder state. Every change is written back in a coroutine launched
 * on the composition's scope. Display choices share the save lambda, which edits the presentation
 * store, updates the notification language when the language changes, and then shows a snackbar.
 * The azan card sets the `target` state, which opens a selector card listing recordings for one
 * prayer or muezzins for all prayers. Today's schedule and the permission states are read again
 * whenever activity.resumeEpoch changes.
 */
package com.lorsaro.tazaprayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.lorsaro.tazaprayer.core.data.FridayReminderPreferences
import com.lorsaro.tazaprayer.core.data.FridayReminderState
import com.lorsaro.tazaprayer.core.data.HIJRI_DATE_ADJUSTMENT
import com.lorsaro.tazaprayer.core.data.TimetableRegions
import com.lorsaro.tazaprayer.core.designsystem.QiblaArtwork
import com.lorsaro.tazaprayer.core.designsystem.QiblaArtworkSelector
import com.lorsaro.tazaprayer.core.designsystem.SelectorRow
import com.lorsaro.tazaprayer.core.designsystem.SelectorTarget
import com.lorsaro.tazaprayer.core.designsystem.StatusNotice
import com.lorsaro.tazaprayer.core.designsystem.TazaAction
import com.lorsaro.tazaprayer.core.designsystem.TazaCard
import com.lorsaro.tazaprayer.core.designsystem.TazaPage
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.core.designsystem.prayerName
import com.lorsaro.tazaprayer.core.designsystem.userDiagnostic
import com.lorsaro.tazaprayer.core.model.AudibleMode
import com.lorsaro.tazaprayer.core.model.PrayerAudioSetting
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.feature.share.MonthlyTimetable
import com.lorsaro.tazaprayer.platform.alarm.NativeAzanCoordinator
import com.lorsaro.tazaprayer.platform.alarm.PrayerTimeNotifications
import com.lorsaro.tazaprayer.platform.audio.AzanRecording
import com.lorsaro.tazaprayer.platform.audio.MuazzinCatalogue
import kotlinx.coroutines.launch

/** One row of choice chips; [options] pairs each stored value with its label. */
@Composable
private fun Choices(tag: String, selected: String?, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    // Each chip's test tag joins tag and value, for example "settings_theme_dark". The chip is
    // selected by string equality, so a null `selected` marks no chip.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected == value, { onSelect(value) }, { Text(label) }, Modifier.testTag("${tag}_$value"))
        }
    }
}

/** Today's schedule notes are English reasons; these are the ones shown to the user. */
private fun scheduleNote(note: String, language: UiLanguage) = when (note) {
    "passed" -> language.copy("sudah berlalu", "passed")
    "muted" -> language.copy("senyap", "muted")
    "no cached timetable" -> language.copy("tiada jadual tersimpan", "no stored timetable")
    else -> note.split("; ").joinToString("; ") { userDiagnostic(it, language) }
}

/**
 * Settings screen. Every write runs in a coroutine from `scope`, so the UI only reflects a change
 * once the underlying flow emits again.
 */
@Composable
internal fun SettingsTab(activity: MainActivity, language: UiLanguage, snackbar: SnackbarHostState) {
    val graph = activity.prayerGraph
    val scope = rememberCoroutineScope()
    // A null start value means "not loaded yet". Reads below then fall back to defaults with `?:`.
    val presentation by remember { activity.presentationStore.data }.collectAsState(null as Preferences?)
    // Stays null until the first emission, and each prayer row is skipped until then.
    val settings by remember { graph.preferences.settings }.collectAsState(null as Map<PrayerId, PrayerAudioSetting>?)
    val zone by remember { graph.preferences.zone }.collectAsState(null)
    val friday by remember { graph.fridayPreferences.state }.collectAsState(FridayReminderState())
    // Starts as an empty list and reruns loadTodaysSchedule whenever the audio settings change or
    // activity.resumeEpoch changes, so the list follows mutes made here and changes made while the
    // app was away.
    val schedule by produceState(emptyList<NativeAzanCoordinator.PrayerScheduleRow>(), settings, activity.resumeEpoch) { loadTodaysSchedule(graph) }
    // Held as a MutableState so previewPrayerSound can set a message, which is shown below the
    // prayer rows.
    val notice = remember { mutableStateOf<String?>(null) }
    // Null hides the selector card. SelectorTarget.All or SelectorTarget.One decides which list
    // the card shows.
    var target by remember { mutableStateOf<SelectorTarget?>(null) }
    val preview = previewVoiceCallback(scope, graph, snackbar, activity, language)
    val storedArtwork = presentation?.get(QIBLA_ARTWORK)
    // Reruns each time the stored id changes. The write happens only for a non-null stored id that
    // differs from its migrated id, so an unset artwork stays unset.
    LaunchedEffect(storedArtwork) {
        // A retired artwork id is rewritten to the artwork that replaced it.
        val migrated = QiblaArtwork.migratedId(storedArtwork)
        if (storedArtwork != null && migrated != storedArtwork) activity.presentationStore.edit(MigratedQiblaArtworkEdit(migrated))
    }
    // The language is passed in separately because, after a language change, the `language`
    // parameter is still the old one. The snackbar then uses newLanguage to confirm in the
    // language just chosen. Other callers pass the current language.
    val save = { key: String, value: String, newLanguage: UiLanguage ->
        scope.launch {
            activity.presentationStore.edit(SaveChoiceEdit(key, value))
            // Notifications posted outside the app read their own copy of the language.
            if (key == "language") PrayerTimeNotifications.setLanguage(activity, newLanguage)
            // Runs in the same coroutine after the edit has finished, with this coroutine's scope.
            SaveChoiceSnackbar(snackbar, key, newLanguage)(this)
        }
    }
    TazaPage(language.copy("Tetapan", "Settings")) {
        TazaCard {
            Text(language.copy("Paparan", "Display"), style = MaterialTheme.typography.titleMedium)
            Text(language.copy("Bahasa", "Language"))
            // The stored values "BM" and "EN" must equal UiLanguage entry names, since valueOf is
            // applied to them and the chip is selected by comparing against language.name.
            Choices("settings_language", language.name, listOf("BM" to "Bahasa Melayu", "EN" to "English")) {
                save("language", it, UiLanguage.valueOf(it))
            }
            Text(language.copy("Tema", "Theme"))
            // A missing DARK key counts as dark. Likewise, a missing HOUR12 key below counts as
            // 12-hour.
            Choices("settings_theme", if (presentation?.get(DARK) ?: true) "dark" else "light", listOf("light" to language.copy("Cerah", "Light"), "dark" to language.copy("Gelap", "Dark"))) {
                save("theme", it, language)
            }
            Text(language.copy("Format masa", "Time format"))
            Choices("settings_time", if (presentation?.get(HOUR12) ?: true) "12" else "24", listOf("24" to language.copy("24 jam", "24-hour"), "12" to language.copy("12 jam", "12-hour"))) {
                save("time_format", it, language)
            }
            Text(language.copy("Pelarasan tarikh Hijri", "Hijri date adjustment"))
            // The stored adjustment is an integer and is compared as text, so a missing value
            // selects "0". The chip values are "-1", "0" and "1".
            Choices("settings_hijri", (presentation?.get(HIJRI_DATE_ADJUSTMENT) ?: 0).toString(), listOf("-1" to "−1", "0" to "0", "1" to "+1")) {
                save("hijri_adjustment", it, language)
            }
            Text(language.copy("Reka bentuk kompas kiblat", "Qibla compass design"))
            // Picking a design launches a coroutine that writes it to the presentation store.
            QiblaArtworkSelector(QiblaArtwork.fromId(storedArtwork), language) { scope.launch(block = SaveQiblaArtworkToStore(activity, it)) }
        }
        TazaCard(Modifier.testTag("settings_azan")) {
            Text(language.copy("Azan", "Azan"), style = MaterialTheme.typography.titleMedium)
            // Prayers with no entry in settings get no row, and neither does any prayer before
            // settings load.
            PrayerId.entries.forEach { id ->
                val setting = settings?.get(id) ?: return@forEach
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(prayerName(id, language), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                    // The switch shows "sound on", so it is checked when not muted. The new value
                    // is inverted before calling mute: switching off (false) calls mute with muted
                    // = true.
                    Switch(!setting.muted, { mute(scope, graph, snackbar, language, id, !it) }, Modifier.testTag("settings_sound_${id.name.lowercase()}"))
                }
                // The mode chips are hidden while muted. lastAudibleMode keeps the previous choice
                // for when sound returns.
                if (!setting.muted) {
                    Choices("settings_mode_${id.name.lowercase()}", setting.lastAudibleMode.name, listOf(AudibleMode.FULL_AZAN.name to language.copy("Azan penuh", "Full azan"), AudibleMode.SHORT_SOUND.name to language.copy("Bunyi ringkas", "Brief sound"))) {
                        scope.launch { PrayerAudibleModeUpdater(graph, id, AudibleMode.valueOf(it)).update() }
                    }
                }
                // Shows the catalogue name of the recording, falling back to the raw recording id
                // when the catalogue has no match.
                Text(AzanRecording.find(setting.recordingId)?.name ?: setting.recordingId, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({ target = SelectorTarget.One(id) }, Modifier.testTag("settings_recording_${id.name.lowercase()}")) { Text(language.copy("Tukar rakaman", "Change recording")) }
                    TextButton({ scope.launch { previewPrayerSound(graph, id, snackbar, activity, notice, language) } }, Modifier.testTag("settings_preview_${id.name.lowercase()}")) { Text(language.copy("Pratonton", "Preview")) }
                }
                HorizontalDivider()
            }
            // Shown once a preview has set a notice. Nothing on this screen clears it.
            notice.value?.let { StatusNotice(it, true) }
            TazaAction(language.copy("Muazin untuk semua waktu", "Muezzin for all prayers"), "settings_muazzin_all") { target = SelectorTarget.All }
            TazaAction(language.copy("Hentikan azan", "Stop azan"), "settings_stop") { scope.launch { StopAzanAction(graph)() } }
        }
        // The selector card is drawn only while a target is set. A missing settings map is treated
        // as empty.
        target?.let { chosen ->
            val current = settings.orEmpty()
            val rows = when (chosen) {
                SelectorTarget.All -> {
                    // Reduces the settings to a prayer-to-recording map. When common is null, no
                    // muezzin is marked as selected in the all-prayers list.
                    val common = MuazzinCatalogue.commonStandardProfile(current.mapValues { it.value.recordingId })
                    MuazzinCatalogue.globalChoices().map { SelectorRow(it, it.standardAzan!!, it.id == common?.id, null) }
                }
                is SelectorTarget.One -> MuazzinCatalogue.choices(chosen.prayer).map { (profile, recording) ->
                    SelectorRow(profile, recording, recording.id == current[chosen.prayer]?.recordingId, if (recording.fajrOnly) language.copy("Subuh sahaja", "Fajr only") else null)
                }
            }
            // In all-prayers mode, the "Listen" previews play as if for Dhuhr.
            val previewPrayer = (chosen as? SelectorTarget.One)?.prayer ?: PrayerId.DHUHR
            TazaCard(Modifier.testTag("settings_selector")) {
                Text(
                    when (chosen) {
                        SelectorTarget.All -> language.copy("Muazin untuk semua waktu. Subuh kekal jika muazin tiada azan Subuh.", "Muezzin for all prayers. Fajr is kept when the muezzin has no Fajr azan.")
                        is SelectorTarget.One -> language.copy("Rakaman untuk ${prayerName(chosen.prayer, language)}", "Recording for ${prayerName(chosen.prayer, language)}")
                    },
                    style = MaterialTheme.typography.titleSmall,
                )
                rows.forEach { row ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Picking a row does not reset target, so the card stays open. Its
                        // selection updates once the settings flow emits the change.
                        RadioButton(row.selected, {
                            scope.launch {
                                when (chosen) {
                                    SelectorTarget.All -> stopAndApplyMuazzin(graph, row.profile.id)
                                    is SelectorTarget.One -> selectVoiceRecording(graph, chosen.prayer, row.recording.id)
                                }
                            }
                        }, Modifier.testTag("selector_${row.recording.id}"))
                        Column(Modifier.weight(1f)) {
                            Text(row.profile.displayName + (row.badge?.let { " · $it" } ?: ""))
                            // Converts whole seconds to minutes and zero-padded seconds, for
                            // example 185 → "3:05".
                            Text("%d:%02d".format(row.recording.durationSeconds / 60, row.recording.durationSeconds % 60) + " · ${row.profile.credit} · ${row.profile.licence}", style = MaterialTheme.typography.bodySmall)
                        }
                        TextButton({ preview(previewPrayer, row.recording.id) }, Modifier.testTag("listen_${row.recording.id}")) { Text(language.copy("Dengar", "Listen")) }
                    }
                }
                // Clearing the target closes the selector card.
                TextButton({ target = null }) { Text(language.copy("Tutup", "Close")) }
            }
        }
        TazaCard(Modifier.testTag("settings_schedule")) {
            Text(language.copy("Azan hari ini", "Today's azan"), style = MaterialTheme.typography.titleMedium)
            // The 12-hour pattern is used unless HOUR12 is stored as false.
            val timePattern = MonthlyTimetable.timePattern(presentation?.get(HOUR12) ?: true)
            schedule.forEach { row ->
                Text(
                    "${prayerName(row.prayer, language)} ${row.at?.let { at -> zone?.let { timePattern.withZone(TimetableRegions.timeZone(it)).format(at) } } ?: "—"} · " + when {
                        // Precedence: expected audio wins over an expected notification, which
                        // wins over "no azan".
                        row.audioExpected -> language.copy("azan akan berbunyi", "azan will sound")
                        row.notificationExpected -> language.copy("notifikasi tanpa azan", "notification without azan")
                        else -> language.copy("tiada azan", "no azan")
                    } + if (row.note.isEmpty()) "" else " (${scheduleNote(row.note, language)})",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        TazaCard {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(language.copy("Peringatan Jumaat sebelum Zohor", "Friday reminder before Dhuhr"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // Turning the switch on or off launches a coroutine that stores the new Friday
                // reminder state.
                Switch(friday.enabled, { scope.launch { setFridayReminderEnabled(graph, it) } }, Modifier.testTag("settings_friday"))
            }
            if (friday.enabled) {
                // The lead options are listed in ascending order. The stored minutes are compared
                // as text, and the tapped value is parsed back with toInt.
                Choices("settings_friday_lead", friday.leadMinutes.toString(), FridayReminderPreferences.supportedLeadMinutes.sorted().map { it.toString() to language.copy("$it minit", "$it min") }) {
                    scope.launch { setFridayLeadMinutes(graph, it.toInt()) }
                }
            }
        }
        TazaCard {
            Text(language.copy("Kebenaran", "Permissions"), style = MaterialTheme.typography.titleMedium)
            // Keying both remembers on the resume epoch re-reads the permissions each time the
            // activity resumes, for example after returning from the system settings.
            val epoch = activity.resumeEpoch
            val notifications = remember(epoch) { NotificationManagerCompat.from(activity).areNotificationsEnabled() }
            val exact = remember(epoch) { graph.azan.canScheduleExact() }
            Text(if (notifications) language.copy("Notifikasi dibenarkan.", "Notifications are allowed.") else language.copy("Notifikasi dimatikan.", "Notifications are off."))
            // Opens the notification permission flow through the activity. Its result is picked up
            // on the next resume.
            TazaAction(language.copy("Tetapan notifikasi", "Notification settings"), "settings_notifications", onClick = RequestNotificationsAction(activity))
            Text(if (exact) language.copy("Alarm tepat dibenarkan.", "Exact alarms are allowed.") else language.copy("Alarm tepat tidak dibenarkan; azan mungkin lewat.", "Exact alarms are not allowed; azan may be late."))
            TazaAction(language.copy("Tetapan alarm tepat", "Exact alarm settings"), "settings_alarms", onClick = RequestAlarmsAction(activity))
        }
    }
}
