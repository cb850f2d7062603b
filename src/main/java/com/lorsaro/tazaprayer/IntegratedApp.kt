/*
 * Builds the app's root Compose screen. Presentation preferences supply the language, dark theme,
 * clock format and Hijri adjustment, and a saveable NavigationState picks the tab and page. Each
 * tab gets the current state plus an onNavigate callback and moves by replacing the whole state;
 * AppBackNavigation.open and back move into and out of pages, and the system back button follows
 * the same rules. The today and timetable tabs read prayer days, Hijri dates and the prayer log
 * from the activity's prayerGraph, and build shareable prayer cards and monthly timetables in
 * coroutines. Finished files leave through a chooser intent with a read grant on their content
 * URI.
 */
package com.lorsaro.tazaprayer

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.LifecycleEventObserver
import com.lorsaro.tazaprayer.core.data.HIJRI_DATE_ADJUSTMENT
import com.lorsaro.tazaprayer.core.data.TimetableRegions
import com.lorsaro.tazaprayer.core.data.readAdjustedHijriRange
import com.lorsaro.tazaprayer.core.designsystem.BrandMotionDisposable
import com.lorsaro.tazaprayer.core.designsystem.BrandMotionObserver
import com.lorsaro.tazaprayer.core.designsystem.DataPanel
import com.lorsaro.tazaprayer.core.designsystem.LocalBrandMotionEnabled
import com.lorsaro.tazaprayer.core.designsystem.LocalBrandVisible
import com.lorsaro.tazaprayer.core.designsystem.LocalDestination
import com.lorsaro.tazaprayer.core.designsystem.LocalSubpage
import com.lorsaro.tazaprayer.core.designsystem.PrayerRow
import com.lorsaro.tazaprayer.core.designsystem.StatusNotice
import com.lorsaro.tazaprayer.core.designsystem.SunriseRow
import com.lorsaro.tazaprayer.core.designsystem.TazaAction
import com.lorsaro.tazaprayer.core.designsystem.TazaCard
import com.lorsaro.tazaprayer.core.designsystem.TazaNavigation
import com.lorsaro.tazaprayer.core.designsystem.TazaPage
import com.lorsaro.tazaprayer.core.designsystem.TazaTheme
import com.lorsaro.tazaprayer.core.designsystem.TazaTokens
import com.lorsaro.tazaprayer.core.designsystem.TimetableSegments
import com.lorsaro.tazaprayer.core.designsystem.TodayPresentation
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.core.designsystem.hijriMonthName
import com.lorsaro.tazaprayer.core.designsystem.isBrandMotionAllowed
import com.lorsaro.tazaprayer.core.designsystem.prayerName
import com.lorsaro.tazaprayer.core.engine.PrayerEngine
import com.lorsaro.tazaprayer.core.engine.PrayerLogEligibility
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.IslamicCalendarDay
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.core.model.TimeMarker
import com.lorsaro.tazaprayer.feature.share.MonthlyExportKind
import com.lorsaro.tazaprayer.feature.share.MonthlyTimetable
import com.lorsaro.tazaprayer.feature.share.MonthlyTimetableFiles
import com.lorsaro.tazaprayer.feature.share.MonthlyTimetableLoader
import com.lorsaro.tazaprayer.feature.share.MonthlyTimetableModel
import com.lorsaro.tazaprayer.feature.share.MonthlyTimetablePreview
import com.lorsaro.tazaprayer.feature.share.MonthlyTimetableSharePresentation
import com.lorsaro.tazaprayer.feature.share.PrayerCardArtifact
import com.lorsaro.tazaprayer.feature.share.PrayerCardFiles
import com.lorsaro.tazaprayer.feature.share.PrayerCardPreview
import com.lorsaro.tazaprayer.feature.share.prayerShareModel
import com.lorsaro.tazaprayer.feature.share.prayerShareText
import com.lorsaro.tazaprayer.platform.audio.AzanService
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Saves the five NavigationState fields as a list in a fixed order and restores them by index with
 * casts, so save and restore must change together; a mismatched order fails with
 * ClassCastException on restore.
 */
private val NavigationSaver = listSaver<NavigationState, Any?>(
    save = { listOf(it.tab, it.page, it.returnRoute, it.chosenDate, it.calendarSelected) },
    restore = { NavigationState(it[0] as String, it[1] as String, it[2] as String, it[3] as String?, it[4] as Boolean) },
)

/** The main screen: theme, bottom navigation over five tabs, back handling and widget destinations. */
@Composable
fun IntegratedApp(activity: MainActivity) {
    // presentation stays null until the store's first emission, so every reader below falls back
    // to a default: English, dark theme, 12-hour clock and no Hijri adjustment.
    val presentation by remember { activity.presentationStore.data }.collectAsState(initial = null)
    // Any stored value other than BM, and no value at all, means English.
    val language = if (presentation?.get(LANGUAGE) == "BM") UiLanguage.BM else UiLanguage.EN
    // A new screen with nothing to restore opens the today tab with no page.
    var nav by rememberSaveable(stateSaver = NavigationSaver) { mutableStateOf(NavigationState("today", "")) }
    val snackbar = remember { SnackbarHostState() }
    // Starts from the current system setting; the content observer and every lifecycle event
    // refresh it, so a change made while the app was in the background shows on return.
    val systemMotion = remember { mutableStateOf(activity.isBrandMotionAllowed()) }
    DisposableEffect(activity) {
        val observer = BrandMotionObserver(activity, systemMotion, Handler(Looper.getMainLooper()))
        val lifecycleObserver = LifecycleEventObserver { _, _ -> systemMotion.value = activity.isBrandMotionAllowed() }
        activity.lifecycle.addObserver(lifecycleObserver)
        // notifyForDescendants is false, so only changes to the animator duration scale URI itself
        // reach the observer.
        activity.contentResolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, observer)
        // The returned BrandMotionDisposable is the effect's dispose result and is given both
        // observers together with the activity they were added to.
        BrandMotionDisposable(activity, lifecycleObserver, activity, observer)
    }
    // A widget tap opens its tab and page once, then the request is consumed.
    LaunchedEffect(activity.pendingWidgetDestination) {
        // Keyed on the pending destination, so a new widget tap reruns this even while the screen
        // is already shown; the whole state is replaced, so the chosen date and calendar toggle
        // take the constructor's defaults.
        activity.pendingWidgetDestination?.let { (tab, page) ->
            nav = NavigationState(tab, page)
            activity.consumeWidgetDestination()
        }
    }
    // Enabled only while AppBackNavigation.handles(nav) is true; otherwise back falls through to
    // the activity.
    BackHandler(AppBackNavigation.handles(nav)) { nav = AppBackNavigation.back(nav) }
    // Dark is used while preferences load and when no choice is stored.
    TazaTheme(presentation?.get(DARK) ?: true) {
        // Design-system components read the open tab, whether a sub-page is open, brand visibility
        // (false while the intro is shown) and whether brand motion is allowed.
        CompositionLocalProvider(
            LocalDestination provides nav.tab,
            LocalSubpage provides nav.page.isNotEmpty(),
            LocalBrandVisible provides !activity.introVisible,
            LocalBrandMotionEnabled provides systemMotion.value,
        ) {
            Scaffold(
                snackbarHost = { SnackbarHost(snackbar) },
                bottomBar = {
                    Box(Modifier.background(MaterialTheme.colorScheme.surface).navigationBarsPadding()) {
                        // Choosing a tab always clears its page, so every tab opens on its top
                        // level.
                        TazaNavigation(nav.tab, language) { nav = NavigationState(it, "") }
                    }
                },
            ) { padding ->
                Column(Modifier.padding(padding)) {
                    // The azan bar sits above the content in every tab and draws nothing when no
                    // azan plays.
                    AzanBar(activity.prayerGraph, language)
                    Box(Modifier.weight(1f)) {
                        // today, timetable and any unrecognised tab name all fall through to
                        // PrayerTabs.
                        when (nav.tab) {
                            "more" -> MoreTab(activity, language, nav, { nav = it }, snackbar)
                            "support" -> SupportTab(activity, language, snackbar)
                            "settings" -> SettingsTab(activity, language, snackbar)
                            else -> PrayerTabs(activity, language, presentation, nav, { nav = it }, snackbar)
                        }
                    }
                }
            }
            // Receives whether the presentation preferences have loaded yet.
            FirstOpenPermissions(activity, language, presentation != null)
        }
    }
}

/** Shown while a scheduled azan plays, with an action that stops it. */
@Composable
private fun AzanBar(graph: PrayerGraph, language: UiLanguage) {
    // The AzanService flags are plain properties, so nothing recomposes when they change;
    // AzanPollLoop gets this counter, and each new tick value reruns the remember block below.
    val tick = remember { mutableStateOf(0) }
    LaunchedEffect(Unit) { AzanPollLoop(tick).run() }
    val scope = rememberCoroutineScope()
    // Returns without drawing when no prayer is current, nothing is playing, or the sound playing
    // is a preview.
    val playing = remember(tick.value) {
        AzanService.currentPrayer?.takeIf { AzanService.isPlaying && !AzanService.previewActive }
    } ?: return
    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            val name = prayerName(playing, language)
            Text(language.copy("Azan $name sedang dimainkan", "$name azan is playing"), Modifier.weight(1f))
            // The stop action runs in this composition's scope, so it is cancelled if the bar
            // leaves the screen.
            TextButton(onClick = { scope.launch { StopAzanAction(graph)() } }, modifier = Modifier.testTag("azan_stop")) {
                Text(language.copy("Henti", "Stop"))
            }
        }
    }
}

/** The today and timetable tabs with their pages: place chooser, prayer card and monthly timetable. */
@Composable
private fun PrayerTabs(
    activity: MainActivity,
    language: UiLanguage,
    presentation: Preferences?,
    nav: NavigationState,
    onNavigate: (NavigationState) -> Unit,
    snackbar: SnackbarHostState,
) {
    val graph = activity.prayerGraph
    val scope = rememberCoroutineScope()
    // Callbacks and coroutines below finish after later recompositions; reading current gives them
    // the newest navigation state instead of the one captured when they were created.
    val current by rememberUpdatedState(nav)
    val hour12 = presentation?.get(HOUR12) ?: true
    // 0 means no Hijri adjustment, both while preferences load and when none is stored.
    val hijriAdjustment = presentation?.get(HIJRI_DATE_ADJUSTMENT) ?: 0
    // Null before the flow's first value and whenever it emits null; either way the today and
    // timetable pages show the location prompt and the label is empty.
    val zone = remember { graph.preferences.zone }.collectAsState(initial = null)
    val label = zone.value?.let { cleanLocationLabel(activity, it, language) }.orEmpty()
    // card holds the last built prayer card, cardPage the page buildPrayerCard asks to open, and
    // cardBusy disables the share button while a card is built.
    val card = remember { mutableStateOf<PrayerCardArtifact?>(null) }
    val cardPage = remember { mutableStateOf<String?>(null) }
    val cardBusy = remember { mutableStateOf(false) }
    val monthly = remember { mutableStateOf<DataState<MonthlyTimetablePreview>>(DataState.Loading) }
    var monthlyBusy by remember { mutableStateOf(false) }
    // buildPrayerCard names the page to open once the card exists.
    LaunchedEffect(cardPage.value) {
        // Setting cardPage back to null runs this effect once more with null, which does nothing,
        // so each request navigates once.
        cardPage.value?.let { onNavigate(AppBackNavigation.open(current, it)); cardPage.value = null }
    }
    val openZone = { onNavigate(AppBackNavigation.open(current, "zone")) }
    // cardBusy is set before the job starts, so the button disables on the next recomposition
    // without waiting for the coroutine; the trailing Unit makes the lambda's type
    // (TodayPresentation) -> Unit rather than returning the Job.
    val shareCard = { shown: TodayPresentation ->
        cardBusy.value = true
        scope.launch { buildPrayerCard(activity, prayerShareModel(shown, language), card, cardPage, snackbar, language, cardBusy) }
        Unit
    }
    // Each call starts a separate MonthlyShareJob for the anchor date, handing it the monthly
    // state to fill plus the current zone, label, clock format and Hijri adjustment.
    fun runMonthly(anchor: LocalDate) = scope.launch {
        MonthlyShareJob(language, monthly, zone, activity, graph, anchor, label, hour12, hijriAdjustment).run()
    }
    // The artifact is built on Dispatchers.Default; success shares its file with the kind's MIME
    // type and no text, and failure shows a snackbar. showSnackbar suspends until the message goes
    // away, so monthlyBusy stays true until then.
    fun shareMonth(model: MonthlyTimetableModel, kind: MonthlyExportKind) {
        monthlyBusy = true
        scope.launch {
            runCatching { withContext(Dispatchers.Default) { ShareMonthlyTimetableArtifact(kind, activity, model)(this) } }
                .onSuccess { share(activity, MonthlyTimetableFiles.uri(activity, it.file), kind.mimeType, null) }
                .onFailure { snackbar.showSnackbar(language.copy("Jadual tidak dapat dikongsi.", "Timetable could not be shared.")) }
            monthlyBusy = false
        }
    }
    // nav.page picks a sub-page; the prayer card preview shows nothing while no card exists, and
    // an empty or unknown page shows the tab itself. The monthly preview moves by whole windows:
    // previous anchors on the day before its first date, and next on the day after its last.
    when (nav.page) {
        "zone" -> ZoneScreen(activity, language) { onNavigate(AppBackNavigation.back(current)) }
        "prayer_card_preview" -> card.value?.let { artifact ->
            PrayerCardPreview(artifact, language) {
                // The card is shared as a PNG with the prayer share text attached.
                share(activity, PrayerCardFiles.uri(activity, artifact.file), "image/png", prayerShareText(artifact.model))
            }
        }
        "monthly_timetable_preview" -> MonthlyTimetableSharePresentation(
            monthly.value,
            label,
            language,
            monthlyBusy,
            onPrevious = { runMonthly(it.firstDate.minusDays(1)) },
            onNext = { runMonthly(it.lastDate.plusDays(1)) },
            onImage = { shareMonth(it, MonthlyExportKind.IMAGE) },
            onPdf = { shareMonth(it, MonthlyExportKind.PDF) },
            onCancel = { onNavigate(AppBackNavigation.back(current)) },
        )
        else -> if (nav.tab == "timetable") {
            // The trailing lambda opens the monthly preview page before starting the job, so the
            // page is already on screen while the timetable loads.
            TimetablePage(activity, language, zone.value, nav, onNavigate, hour12, hijriAdjustment, snackbar, openZone, shareCard, cardBusy.value) {
                onNavigate(AppBackNavigation.open(current, "monthly_timetable_preview"))
                runMonthly(it)
            }
        } else {
            // Platform errors are collected and shown only on the today tab.
            val platformError by graph.platformError.collectAsState()
            TazaPage("") {
                PermissionAssistance(activity, language)
                platformError?.let { StatusNotice(it, true) }
                zone.value?.let {
                    // A null date makes the panel show today in the zone's time zone.
                    PrayerDayPanel(activity, language, it, null, hour12, hijriAdjustment, snackbar, shareCard, cardBusy.value)
                } ?: ChooseLocation(language, openZone)
            }
        }
    }
}

/**
 * Prompt shown in place of prayer times until a zone is chosen.
 */
@Composable
private fun ChooseLocation(language: UiLanguage, onChoose: () -> Unit) {
    StatusNotice(language.copy("Pilih lokasi untuk melihat waktu solat.", "Choose a location to see prayer times."))
    TazaAction(language.copy("Pilih lokasi", "Choose location"), "choose_location_prompt", onClick = onChoose)
}

@Composable
private fun TimetablePage(
    activity: MainActivity,
    language: UiLanguage,
    zone: String?,
    nav: NavigationState,
    onNavigate: (NavigationState) -> Unit,
    hour12: Boolean,
    hijriAdjustment: Int,
    snackbar: SnackbarHostState,
    openZone: () -> Unit,
    onShare: (TodayPresentation) -> Unit,
    shareBusy: Boolean,
    onMonthly: (LocalDate) -> Unit,
) = TazaPage(language.copy("Jadual", "Schedule")) {
    val graph = activity.prayerGraph
    val scope = rememberCoroutineScope()
    val current by rememberUpdatedState(nav)
    val message = remember { mutableStateOf<String?>(null) }
    // The month the calendar was paged to, kept across recreation and apart from nav.chosenDate,
    // which picks the day shown in the day view.
    var calendarDate by rememberSaveable { mutableStateOf<String?>(null) }
    // All remembered state is declared above this early return, so it is kept while the zone
    // switches between absent and present.
    if (zone == null) {
        ChooseLocation(language, openZone)
        return@TazaPage
    }
    Text(cleanLocationLabel(activity, zone, language), style = MaterialTheme.typography.titleMedium)
    TextButton(onClick = openZone, modifier = Modifier.testTag("timetable_location")) { Text(language.copy("Tukar lokasi", "Change location")) }
    TimetableSegments(nav.calendarSelected, language) { onNavigate(nav.copy(calendarSelected = it)) }
    // Today is taken in the zone's own time zone, which can differ from the device's date near
    // midnight.
    val today = LocalDate.now(TimetableRegions.timeZone(zone))
    // chosenDate is an ISO-8601 string as written by LocalDate.toString; null means today.
    val chosen = nav.chosenDate?.let(LocalDate::parse)
    // A picked date opens only once its timetable is available.
    val pick = { date: LocalDate ->
        message.value = null
        scope.launch {
            // Once the date's timetable loads, the callback writes the date into the latest state
            // and switches back to the day view; failures go into message, which each new pick
            // clears first.
            loadCalendarDate(zone, graph, date, { onNavigate(current.copy(chosenDate = it.toString(), calendarSelected = false)) }, language, message)
        }
        Unit
    }
    message.value?.let { StatusNotice(it, true) }
    if (!nav.calendarSelected) {
        PrayerDayPanel(activity, language, zone, chosen, hour12, hijriAdjustment, snackbar, onShare, shareBusy)
    } else {
        // The calendar shows the month it was paged to, else the chosen date's month, else
        // today's.
        IslamicCalendarMonth(activity.prayerGraph, language, calendarDate?.let(LocalDate::parse) ?: chosen ?: today, today, hijriAdjustment, { calendarDate = it.toString() }, pick)
    }
    TazaAction(language.copy("Kongsi jadual bulanan", "Share monthly timetable"), "share_monthly_open") {
        // visibleAnchor receives the view, paged month, chosen date and today, and picks the date
        // the monthly timetable is built around.
        onMonthly(MonthlyTimetable.visibleAnchor(nav.calendarSelected, calendarDate?.let(LocalDate::parse), chosen, today))
    }
}

/** The Hijri month around [anchor]; picking a day opens its prayer times. */
@Composable
private fun IslamicCalendarMonth(
    graph: PrayerGraph,
    language: UiLanguage,
    anchor: LocalDate,
    today: LocalDate,
    hijriAdjustment: Int,
    onMonth: (LocalDate) -> Unit,
    onPick: (LocalDate) -> Unit,
) {
    // Reads Hijri data for WINDOW_DAYS on each side of anchor and keeps the month that
    // hijriMonthDays selects for anchor; any result other than Ready gives null, so nothing is
    // drawn until a month is ready.
    val month by produceState<List<IslamicCalendarDay>?>(null, anchor, hijriAdjustment) {
        value = (readAdjustedHijriRange(graph.calendar, anchor.minusDays(MonthlyTimetableLoader.WINDOW_DAYS), anchor.plusDays(MonthlyTimetableLoader.WINDOW_DAYS), hijriAdjustment) as? DataState.Ready)
            ?.value?.let { MonthlyTimetable.hijriMonthDays(it, anchor) }
    }
    val days = month ?: return
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Previous jumps to the day before the month's first day and next to the day after its
        // last, so each lands in the neighbouring Hijri month, which becomes the new anchor
        // through onMonth.
        TextButton(onClick = { onMonth(days.first().gregorianDate.minusDays(1)) }, modifier = Modifier.testTag("calendar_previous")) { Text("‹") }
        Text(MonthlyTimetable.hijriTitle(days.first().hijriDate.year, days.first().hijriDate.month, language), Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        TextButton(onClick = { onMonth(days.last().gregorianDate.plusDays(1)) }, modifier = Modifier.testTag("calendar_next")) { Text("›") }
    }
    days.forEach { day ->
        TextButton(onClick = { onPick(day.gregorianDate) }, modifier = Modifier.fillMaxWidth().testTag("calendar_day_${day.gregorianDate}")) {
            Text(
                (listOf(MonthlyTimetable.dateLabel(day, language)) + day.eventLabels).joinToString(" · "),
                Modifier.fillMaxWidth(),
                fontWeight = if (day.gregorianDate == today) FontWeight.Bold else null,
            )
        }
    }
    // The attribution shown is taken from the month's first day.
    Text(days.first().source.attribution, style = MaterialTheme.typography.bodySmall)
}

/** One day's times ([date] null is today): next prayer, sunrise, and a row per prayer with mute and done tick. */
@Composable
private fun PrayerDayPanel(
    activity: MainActivity,
    language: UiLanguage,
    zone: String,
    date: LocalDate?,
    hour12: Boolean,
    hijriAdjustment: Int,
    snackbar: SnackbarHostState,
    onShare: (TodayPresentation) -> Unit,
    shareBusy: Boolean,
) {
    val graph = activity.prayerGraph
    val scope = rememberCoroutineScope()
    // now drives the countdown, the active marker and today; updateNow is given this state to
    // advance while the panel is shown.
    val now = remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(Unit) { updateNow(now) }
    // Recomputed from now in the zone's time zone on every recomposition, so a now past local
    // midnight gives the next date.
    val today = now.value.atZone(TimetableRegions.timeZone(zone)).toLocalDate()
    val shownDate = date ?: today
    // Lets ZoneStateProducer read the latest zone instead of the one captured when production
    // began.
    val zoneState = rememberUpdatedState<String?>(zone)
    // The timetable's refresh rules (MalaysiaOfficialWindow) run when the page opens and on each resume.
    LaunchedEffect(zone, activity.resumeEpoch) { graph.timetable.snapshot() }
    // revision keys both day producers below, so each repository change reloads them.
    val revision by graph.repository.revision.collectAsState()
    // The day reloads on zone, date, repository revision and each resume; tomorrow, used to find
    // the next prayer after today's last, is not keyed on resume.
    val day by produceState<DataState<PrayerDay>?>(null, zone, shownDate, revision, activity.resumeEpoch) {
        with(ZoneStateProducer(zoneState, graph, shownDate)) { produce() }
    }
    val tomorrow by produceState<DataState<PrayerDay>?>(null, zone, shownDate, revision) {
        with(ZoneStateProducer(zoneState, graph, shownDate.plusDays(1))) { produce() }
    }
    // Formats day, month name and year with an H suffix; empty while loading or when the read is
    // not Ready, and the month name follows the language.
    val hijri by produceState("", shownDate, hijriAdjustment, language) {
        value = (readAdjustedHijriRange(graph.calendar, shownDate, shownDate, hijriAdjustment) as? DataState.Ready)?.value?.firstOrNull()
            ?.let { "${it.hijriDate.day} ${hijriMonthName(it.hijriDate.month, language)} ${it.hijriDate.year}H" }.orEmpty()
    }
    val settings by remember { graph.preferences.settings }.collectAsState(initial = null)
    // Completed prayers for the shown date; the flow is re-created when the date changes and
    // starts as an empty set.
    val completed by remember(shownDate) { graph.prayerLog.observeDay(shownDate) }.collectAsState(initial = emptySet())
    val onMute = remember(snackbar, language) { MuteCallback(scope, graph, snackbar, language) }
    // A null day shows as Loading. Retry asks the timetable to confirm the current zone again and
    // shows a snackbar if that throws.
    DataPanel(day ?: DataState.Loading, language, onRetry = {
        scope.launch {
            runCatching { graph.timetable.confirmSelection(zone) }
                .onFailure { snackbar.showSnackbar(language.copy("Jadual belum dapat dimuat semula.", "The timetable could not be refreshed.")) }
        }
    }) { prayerDay ->
        val shown = dayPresentation(activity, prayerDay, (tomorrow as? DataState.Ready)?.value, now.value, today, language, hour12, hijri)
        TazaCard(Modifier.heightIn(min = TazaTokens.HeroMinHeight)) {
            Text(shown.zone, style = MaterialTheme.typography.titleMedium)
            Text(shown.civilDate)
            if (shown.hijriDate.isNotEmpty()) Text(shown.hijriDate)
            if (shown.nextPrayer.isNotEmpty()) {
                Text(language.copy("Waktu seterusnya: ", "Next prayer: ") + "${shown.nextPrayer} ${shown.nextTime}", Modifier.testTag("next_prayer"), style = MaterialTheme.typography.titleLarge)
                Text(shown.countdown, Modifier.testTag("next_countdown"), style = MaterialTheme.typography.headlineMedium)
            }
            Text(shown.sourceStatus, style = MaterialTheme.typography.bodySmall)
        }
        // The prayer ids whose done tick may be changed for this day at this moment.
        val eligible = PrayerLogEligibility.eligible(prayerDay.localDate, today, now.value, prayerDay.prayerTimes)
        // Every marker needs a time in prayerTimes, since getValue throws on a missing key, and
        // each marker but SUNRISE must share its name with a PrayerId, or valueOf throws.
        TimeMarker.entries.forEach { marker ->
            if (marker == TimeMarker.SUNRISE) {
                SunriseRow(shown.times.getValue(marker), language)
            } else {
                val id = PrayerId.valueOf(marker.name)
                // Prayer rows wait for settings to load, while the sunrise row shows at once.
                settings?.let {
                    PrayerRow(
                        shown.times.getValue(marker),
                        it.getValue(id),
                        language,
                        onMute,
                        active = shown.activeMarker == marker,
                        completed = id in completed,
                        onCompletedChanged = { done -> scope.launch { setPrayerCompleted(graph, prayerDay.localDate, id, done, prayerDay.zoneTimeZone.id) } },
                        completionEnabled = id in eligible,
                    )
                }
            }
        }
        // Disabled while a card is being built; the presentation currently on screen is what gets
        // shared.
        TazaAction(language.copy("Kongsi kad waktu solat", "Share prayer card"), "share_prayer_card_open", enabled = !shareBusy) { onShare(shown) }
    }
}

/**
 * Turns a prayer day into display strings. The next prayer, countdown and active marker are worked
 * out only when the day is today; for other dates they are empty or null, which hides the
 * next-prayer lines.
 */
private fun dayPresentation(
    context: Context,
    day: PrayerDay,
    tomorrow: PrayerDay?,
    now: Instant,
    today: LocalDate,
    language: UiLanguage,
    hour12: Boolean,
    hijri: String,
): TodayPresentation {
    // The same time pattern as the monthly timetable, in 12- or 24-hour form.
    val pattern = MonthlyTimetable.timePattern(hour12)
    // Times are shown in the day's own zone, not the device's.
    fun time(at: Instant) = pattern.format(at.atZone(day.zoneTimeZone))
    val currentDate = day.localDate == today
    // tomorrow is passed so a next prayer can be found after the day's last time.
    val next = if (currentDate) PrayerEngine.next(now, day.zoneId, day, tomorrow) else null
    val left = next?.let { Duration.between(now, it.at) }
    // The countdown prints whole hours with no day part, e.g. 1 h 5 min 9 s gives 1:05:09 and 26
    // hours gives 26:00:00. Before the first marker's time none has begun, so activeMarker is
    // null.
    return TodayPresentation(
        zone = cleanLocationLabel(context, day.zoneId, language),
        civilDate = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", MonthlyTimetable.locale(language)).format(day.localDate),
        nextPrayer = next?.let { prayerName(it.prayerId, language) }.orEmpty(),
        countdown = left?.let { "%d:%02d:%02d".format(it.toHours(), it.toMinutesPart(), it.toSecondsPart()) }.orEmpty(),
        times = day.prayerTimes.mapValues { time(it.value) },
        sourceStatus = day.source.attribution,
        // The marker whose time began most recently is the active one.
        activeMarker = if (currentDate) day.prayerTimes.map { DisplayOccurrence(it.key, it.value) }.filter { it.at <= now }.maxByOrNull { it.at }?.marker else null,
        hijriDate = hijri,
        currentDate = currentDate,
        nextTime = next?.let { time(it.at) }.orEmpty(),
    )
}

/** Sends a cached file through the FileProvider with a read grant, as ReceiptSharing does. */
private fun share(activity: MainActivity, content: Uri, type: String, text: String?) {
    // ACTION_SEND carries the file as EXTRA_STREAM; text is added only when given.
    val send = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, content).apply {
        text?.let { putExtra(Intent.EXTRA_TEXT, it) }
        // The URI is also set as ClipData, so the FLAG_GRANT_READ_URI_PERMISSION grant covers it
        // for the receiving app.
        clipData = ClipData.newRawUri("TAZA Prayer", content)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // A chooser is always shown, so no default share target is used.
    activity.startActivity(Intent.createChooser(send, "TAZA Prayer"))
}
