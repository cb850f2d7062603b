package com.lorsaro.tazaprayer

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import com.lorsaro.tazaprayer.core.data.CachedDay
import com.lorsaro.tazaprayer.core.data.DayCodec
import com.lorsaro.tazaprayer.core.data.JakimESolatApiSource
import com.lorsaro.tazaprayer.core.model.DataState
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.core.model.SourceMetadata
import com.lorsaro.tazaprayer.core.model.TimeMarker
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import com.lorsaro.tazaprayer.widget.WIDGET_TAB_EXTRA
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import standin.ESolatServer

private val started = mutableListOf<ActivityController<MainActivity>>()
internal val app get() = RuntimeEnvironment.getApplication()

/**
 * Starts MainActivity from the launcher intent, past the intro and, unless [firstOpen], the first-open dialog.
 * Compose's main dispatcher is a static whose queued work and "scheduled" flags outlive the looper queue
 * that Robolectric wipes between tests, so its dispatch is posted again and that work (Compose's global
 * snapshot observer may be in it) runs instead of waiting forever.
 */
internal fun launchApp(firstOpen: Boolean = false): MainActivity {
    val dispatch = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
        .get(AndroidUiDispatcher.Main[ContinuationInterceptor])
    Handler(Looper.getMainLooper()).post(dispatch as Runnable)
    Choreographer.getInstance().postFrameCallback(dispatch as Choreographer.FrameCallback)
    Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    app.getSharedPreferences("first_open_permissions", Context.MODE_PRIVATE).edit().putBoolean("started", !firstOpen).commit()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
    return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().also { started += it }.get()
}

/**
 * Ends the started activities and the graph's collectors and lets the main looper drain, so no work
 * of this test is left queued for the next one (the DataStores and the UI dispatcher outlive a test).
 * FileProvider's static path cache would keep this test's data directory, so it is emptied too.
 */
internal fun closeApp() {
    started.onEach { it.pause().stop().destroy() }.clear()
    app.prayerGraph.scope.cancel()
    repeat(5) { waitFor { Unit } }
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/**
 * Runs [block] off the main thread while the main looper keeps turning: DataStore runs an edit in its
 * caller's context, so the graph's own edits on Main need the looper while a test waits.
 */
internal fun <T> background(block: suspend () -> T): T {
    val result = CompletableFuture.supplyAsync { runCatching { runBlocking { block() } } }
    return waitFor { if (result.isDone) result.get() else null }.getOrThrow()
}

/** Turns the main looper until [condition] holds, for up to a minute of real time, as work off the main thread runs in real time. */
internal fun <T> waitFor(condition: () -> T?): T {
    val deadline = System.nanoTime() + Duration.ofMinutes(1).toNanos()
    while (System.nanoTime() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Robolectric draws no frames, so the layout Compose leaves for the next frame is done here.
        started.forEach { it.get().window.decorView.composeRoot()?.measureAndLayoutForTest() }
        condition()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("Condition not met; shown: " + started.flatMap { it.get().texts() })
}

internal fun View.composeRoot(): ViewRootForTest? =
    this as? ViewRootForTest ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }

/** A window's nodes, from its root view; none while its content is not attached yet. */
private fun View.nodes(): List<SemanticsNode> =
    composeRoot()?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = false).orEmpty()

internal fun MainActivity.nodes(): List<SemanticsNode> = window.decorView.nodes()

private fun View.node(tag: String): SemanticsNode? = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

internal fun MainActivity.node(tag: String): SemanticsNode? = window.decorView.node(tag)

internal fun MainActivity.texts(): List<String> = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

private fun View.click(tag: String) {
    waitFor { node(tag) }.config[SemanticsActions.OnClick].action!!.invoke()
}

internal fun MainActivity.click(tag: String) = window.decorView.click(tag)

internal fun MainActivity.type(tag: String, text: String) {
    waitFor { node(tag) }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
}

/** Jobs 1, 2 and 19: the main screen, first-open permissions and the Today tab over a cached day of the chosen zone. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
class IntegratedAppTest {
    private val graph get() = app.prayerGraph
    private val timeZone = ZoneId.of("Asia/Kuala_Lumpur")
    private val date = LocalDate.now(timeZone)

    // Fajr to Asr in the day's first seconds and Maghrib and Isha in its last ones, so at any hour
    // Fajr has begun and Maghrib is next.
    private fun day(retrievedAt: Instant = Instant.now()) = PrayerDay(
        "WLY01", date, timeZone,
        TimeMarker.entries.zip(listOf(1, 2, 3, 4, 86_398, 86_399)).associate { (marker, second) ->
            marker to date.atStartOfDay(timeZone).plusSeconds(second.toLong()).toInstant()
        },
        SourceMetadata("test-cache", "Test cache", "https://example.test/", "1"),
        retrievedAt, date, date, "v1",
    )

    @After
    fun tearDown() = closeApp()

    private fun launchWithCachedDay(retrievedAt: Instant = Instant.now()): MainActivity {
        background {
            graph.db.prayers().put(listOf(CachedDay("WLY01", date.toString(), DayCodec.encode(day(retrievedAt)))))
            graph.preferences.selectZone("WLY01")
            graph.preferences.setMuted(PrayerId.MAGHRIB, true)
        }
        return launchApp()
    }

    @Test
    fun mainScreenShowsFiveTabs() {
        val activity = launchApp()
        waitFor { listOf("today", "timetable", "more", "support", "settings").all { activity.node("nav_$it") != null }.takeIf { it } }
    }

    @Test
    fun firstOpenDialogContinueRequestsLocation() {
        val activity = launchApp(firstOpen = true)
        // The dialog has a window of its own.
        waitFor { ShadowDialog.getLatestDialog()?.window?.decorView }.click("permissions_continue")
        val requested = waitFor { shadowOf(activity).lastRequestedPermission }.requestedPermissions
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in requested)
    }

    @Test
    fun widgetTapOpensItsTab() {
        launchWithCachedDay()
        started.last().newIntent(Intent(app, MainActivity::class.java).putExtra(WIDGET_TAB_EXTRA, "timetable"))
        val activity = started.last().get()
        waitFor { activity.node("timetable_location") }
    }

    @Test
    fun todayShowsCachedTimesAndNextPrayer() {
        val activity = launchWithCachedDay()
        val next = waitFor { activity.node("next_prayer") }
        assertTrue(next.config[SemanticsProperties.Text].single().text.startsWith("Next prayer: Maghrib 11:59 PM"))
        PrayerId.entries.forEach { assertTrue(activity.node("azan_toggle_${it.name.lowercase()}") != null) }
        assertTrue(activity.texts().containsAll(listOf("12:00 AM", "11:59 PM")))
    }

    @Test
    fun aWeekOldCacheIsRefreshedWhenTodayOpens() {
        val server = ESolatServer.start(0)
        System.setProperty("tazaprayer.esolat.origin", "https://localhost:${server.address.port}")
        try {
            launchWithCachedDay(Instant.now().minus(Duration.ofDays(8)))
            waitFor { (background { graph.repository.readDay("WLY01", date) } as? DataState.Ready)?.value?.source?.id?.takeIf { it == JakimESolatApiSource.SOURCE_ID } }
        } finally {
            server.stop(0)
            System.clearProperty("tazaprayer.esolat.origin")
        }
    }

    @Test
    fun unmutingStoresAndArmsTheAlarm() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val activity = launchWithCachedDay()
        activity.click("azan_toggle_maghrib")
        waitFor { background { graph.preferences.readAll() }.getValue(PrayerId.MAGHRIB).muted.takeIf { !it } }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val maghrib = day().prayerTimes.getValue(TimeMarker.MAGHRIB).toEpochMilli()
        waitFor { alarms.scheduledAlarms.singleOrNull { it.triggerAtMs == maghrib } }
        waitFor { activity.texts().firstOrNull { it == "Maghrib azan unmuted" } }
    }

    @Test
    fun tickingAStartedPrayerRecordsItInTheLog() {
        val activity = launchWithCachedDay()
        activity.click("prayer_log_toggle_fajr")
        val logged = waitFor { background { graph.prayerLog.observeDay(date).first() }.takeIf { it.isNotEmpty() } }
        assertEquals(setOf(PrayerId.FAJR), logged)
    }
}
