/*
 * Runs azan delivery end to end in Robolectric, through the app's own graph. setUp unmutes only
 * Fajr, caches a day for SGR01 whose Fajr falls two seconds later, and reconciles, which arms one
 * FIRE alarm. Each test keeps that alarm's saved intent and sleeps until just past Fajr. It then
 * broadcasts the intent and starts AzanService with the intent the receiver queued. Finally it
 * checks AzanService's companion state (sessionActive, isPlaying, currentPrayer, trace), the
 * stored outcome or the posted notification.
 */
package com.lorsaro.tazaprayer.platform.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import com.lorsaro.tazaprayer.PrayerApplication
import com.lorsaro.tazaprayer.background
import com.lorsaro.tazaprayer.waitFor
import com.lorsaro.tazaprayer.core.data.CachedDay
import com.lorsaro.tazaprayer.core.data.DayCodec
import com.lorsaro.tazaprayer.core.model.PrayerDay
import com.lorsaro.tazaprayer.core.model.PrayerId
import com.lorsaro.tazaprayer.core.model.PrayerOccurrence
import com.lorsaro.tazaprayer.core.model.SourceMetadata
import com.lorsaro.tazaprayer.core.model.TimeMarker
import com.lorsaro.tazaprayer.platform.audio.AzanService
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer

/** Job 7 and 8 through the app's wiring: reconcile, alarm, receiver, service, notification, stop, boot. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
class AzanDeliveryTest {
    private val app get() = RuntimeEnvironment.getApplication() as PrayerApplication
    private val graph get() = app.graph
    /**
     * Shadow of the system AlarmManager; its scheduledAlarms list is how the tests see what
     * reconcile armed.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Set in setUp to the occurrence the stored day should yield; trigger times and notification
     * keys are checked against it.
     */
    private lateinit var fajr: PrayerOccurrence

    @Before
    fun setUp() {
        // Makes the shadow report that exact alarms may be scheduled before anything is
        // reconciled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // A non-zero alarm-stream volume (5); mutedAlarmStreamRecordsBlockedOutcome drops it to 0
        // to get BLOCKED_MUTED instead.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        // DataStore and Room are opened first, so the two-second lead below is not spent on them.
        background {
            graph.preferences.selectZone("SGR01")
            // setMuted(it, true) for every prayer but Fajr, which is why each test expects exactly
            // one FIRE alarm.
            PrayerId.entries.forEach { graph.preferences.setMuted(it, it != PrayerId.FAJR) }
            graph.db.prayers().coverage("SGR01")
        }
        val zone = ZoneId.of("Asia/Kuala_Lumpur")
        val now = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        val date = now.atZone(zone).toLocalDate()
        // Fajr is two seconds away, the other times follow one second apart.
        val times = TimeMarker.entries.associateWith { now.plusSeconds(2L + it.ordinal) }
        val day = PrayerDay("SGR01", date, zone, times, SourceMetadata("jakim", "JAKIM", "https://www.e-solat.gov.my", "1"), now, date, date, "v1")
        // Built from the same zone, date, instant and "v1" as the stored day, so it names the
        // occurrence reconcile should arm.
        fajr = PrayerOccurrence("SGR01", date, PrayerId.FAJR, times.getValue(TimeMarker.FAJR), "v1")
        background {
            // The day is cached before reconcile runs in the same block, so reconcile can find it.
            graph.db.prayers().put(listOf(CachedDay("SGR01", date.toString(), DayCodec.encode(day))))
            graph.azan.reconcile()
        }
    }

    @Test
    fun unmutedPrayerIsArmedPlayedAndNotifiedOnceAndBootRearms() {
        val armed = fireAlarms()
        assertEquals(1, armed.size)
        // The trigger is Fajr's instant to the millisecond, for example now plus 2,000 ms.
        assertEquals(fajr.at.toEpochMilli(), armed.single().triggerAtTime)
        // The saved intent is kept now, because every alarm is cancelled next.
        val intent = shadowOf(armed.single().operation).savedIntent

        // A boot broadcast re-arms alarms the OS dropped.
        alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // singleOrNull gives null for none or several, so this waits until exactly one FIRE alarm
        // is armed again after the boot broadcast.
        waitFor { fireAlarms().singleOrNull() }

        // MediaInfo(1_000, 0) is one second of audio with no preparation delay, so playback can
        // end and reach COMPLETED.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        // Sleeps to 50 ms past Fajr: with Fajr 1,200 ms away this is 1,250 ms, and
        // coerceAtLeast(0) turns an already passed Fajr into just 50 ms.
        Thread.sleep(Duration.between(Instant.now(), fajr.at).toMillis().coerceAtLeast(0) + 50)
        startServiceFrom(intent)
        val key = PrayerTimeNotifications.key(fajr)
        // Returns the record once its outcome is COMPLETED; its notificationId then names the
        // notification that must be posted.
        val record = waitFor { PrayerTimeNotifications.record(app, key)?.takeIf { it.outcome == AzanAudioOutcome.COMPLETED } }
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(record.notificationId))
        assertFalse(AzanService.sessionActive)

        // The same alarm is delivered again; it must be traced as a duplicate and leave the
        // COMPLETED outcome unchanged.
        startServiceFrom(intent)
        assertTrue(AzanService.traceSnapshot().any { it.label == "DUPLICATE_OCCURRENCE" })
        assertEquals(AzanAudioOutcome.COMPLETED, PrayerTimeNotifications.record(app, key)?.outcome)
    }

    @Test
    fun stopEndsTheSession() {
        val intent = shadowOf(fireAlarms().single().operation).savedIntent
        // Ten minutes of audio, so the Fajr call is still playing when the stop arrives.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        Thread.sleep(Duration.between(Instant.now(), fajr.at).toMillis().coerceAtLeast(0) + 50)
        val service = startServiceFrom(intent)
        waitFor { AzanService.isPlaying.takeIf { it } }
        // stopCurrentOccurrence stops by starting the service with STOP, and the test takes that
        // intent from the started-service queue.
        background { graph.azan.stopCurrentOccurrence() }
        val stop = shadowOf(app).nextStartedService
        assertEquals(AzanService.STOP, stop.action)
        // STOP goes to the same service instance as its second start (startId 2), after which the
        // session must be over.
        service.withIntent(stop).startCommand(0, 2)
        assertFalse(AzanService.sessionActive)
        assertEquals(AzanAudioOutcome.STOPPED_BY_USER, PrayerTimeNotifications.record(app, PrayerTimeNotifications.key(fajr))?.outcome)
    }

    @Test
    fun prayerStartedDuringAFullPreviewReleasesThePreviewsPlayer() {
        val intent = shadowOf(fireAlarms().single().operation).savedIntent
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        val preview = Intent(app, AzanService::class.java).setAction(AzanService.PREVIEW_FULL).putExtra("prayer", PrayerId.DHUHR.name)
        val service = Robolectric.buildService(AzanService::class.java, preview).create().startCommand(0, 1)
        // recording is the service's current player; waiting until it plays yields the preview's
        // own player.
        val previewPlayer = waitFor { service.get().recording?.takeIf { AzanService.isPlaying } }
        Thread.sleep(Duration.between(Instant.now(), fajr.at).toMillis().coerceAtLeast(0) + 50)
        // The alarm's start goes to the service already running the preview, not to a new
        // instance.
        startServiceFrom(intent, running = service)
        // END is the MediaPlayer state after release(), so the preview's player was released, not
        // just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(previewPlayer).state)
        waitFor { AzanService.currentPrayer?.takeIf { it == PrayerId.FAJR && AzanService.isPlaying } }
    }

    @Test
    fun mutedAlarmStreamRecordsBlockedOutcome() {
        val intent = shadowOf(fireAlarms().single().operation).savedIntent
        // Set after the alarm is armed, so only delivery meets the silent alarm stream.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
        Thread.sleep(Duration.between(Instant.now(), fajr.at).toMillis().coerceAtLeast(0) + 50)
        startServiceFrom(intent)
        waitFor { PrayerTimeNotifications.record(app, PrayerTimeNotifications.key(fajr))?.outcome?.takeIf { it == AzanAudioOutcome.BLOCKED_MUTED } }
    }

    /**
     * Keeps only alarms whose saved intent has the FIRE action; any other alarm reconcile set is
     * ignored.
     */
    private fun fireAlarms() = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == NativeAzanCoordinator.FIRE }

    /** Delivers the alarm's broadcast and starts the service the receiver asked for: a new one, or the [running] one. */
    private fun startServiceFrom(alarm: Intent, running: ServiceController<AzanService>? = null) =
        app.sendBroadcast(alarm).let {
            // nextStartedService removes the intent it returns, so each delivery consumes its own
            // start. A new service gets startId 1 and the running one startId 2. The main looper
            // is then idled so posted work runs before the test goes on.
            val start = waitFor { shadowOf(app).nextStartedService?.takeIf { it.component?.className == AzanService::class.java.name } }
            (running?.withIntent(start)?.startCommand(0, 2) ?: Robolectric.buildService(AzanService::class.java, start).create().startCommand(0, 1))
                .also { shadowOf(Looper.getMainLooper()).idle() }
        }
}
