/*
 * Redraws every placed prayer widget, then arms one alarm that broadcasts ACTION_REFRESH to the
 * widget receiver at the next redraw time. The two steps are caught separately, so a failed render
 * still re-arms. Rescheduling cancels the previous alarm before any early return, so no stale
 * alarm survives once widgets or a zone are gone.
 */
package com.lorsaro.tazaprayer.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.updateAll
import com.lorsaro.tazaprayer.prayerGraph
import com.lorsaro.tazaprayer.core.data.TimetableRegions
import com.lorsaro.tazaprayer.core.model.DataState
import kotlinx.coroutines.flow.first
import java.time.Instant

/**
 * Re-syncs the widget and re-arms the next boundary refresh. Every call is
 * fully wrapped, so any failure here is swallowed instead of reaching the caller.
 */
internal object WidgetRefreshScheduler {

    const val ACTION_REFRESH = "com.lorsaro.tazaprayer.widget.ACTION_REFRESH"

    /**
     * A fixed request code with the same intent makes getBroadcast return a matching PendingIntent
     * each time, so cancel hits the alarm armed earlier.
     */
    private const val REQUEST_CODE = 9201
    /**
     * Length of the window in which an inexact alarm may fire after its target time.
     */
    private const val INEXACT_WINDOW_MS = 60_000L

    suspend fun refreshAndReschedule(context: Context) {
        try {
            TazaPrayerWidget().updateAll(context)
        } catch (_: Throwable) {
            // A render failure leaves the last drawn state intact.
        }
        try {
            reschedule(context)
        } catch (_: Throwable) {
            // Re-arming is best-effort.
        }
    }

    private suspend fun reschedule(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val intent = pendingIntent(context)
        alarmManager.cancel(intent)

        // With no placed widgets, the cancel above leaves no alarm at all.
        if (GlanceAppWidgetManager(context).getGlanceIds(TazaPrayerWidget::class.java).isEmpty()) return

        val graph = context.prayerGraph
        val zone = graph.preferences.zone.first() ?: return
        val tz = runCatching { TimetableRegions.timeZone(zone) }.getOrNull() ?: return
        val now = Instant.now()
        val today = now.atZone(tz).toLocalDate()
        // A day that is not Ready is passed on as null.
        val todayDay = (graph.repository.readDay(zone, today) as? DataState.Ready)?.value
        val tomorrowDay = (graph.repository.readDay(zone, today.plusDays(1)) as? DataState.Ready)?.value

        val content = loadWidgetContent(context, graph.repository, graph.preferences, graph.calendar, now)
        // Whether a progress value is present is forwarded to nextWidgetRedraw.
        val showsProgress = (content as? WidgetContent.Ready)?.data?.progress != null
        val boundary = nextRefreshBoundary(now, zone, todayDay, tomorrowDay)

        // A null result means no further redraw is scheduled.
        val at = nextWidgetRedraw(now, boundary, showsProgress) ?: return
        val atMillis = at.toEpochMilli()
        runCatching {
            // On Android 12 and later without exact-alarm permission, fall back to a windowed
            // alarm; RTC does not wake a sleeping device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setWindow(AlarmManager.RTC, atMillis, INEXACT_WINDOW_MS, intent)
            } else {
                alarmManager.setExact(AlarmManager.RTC, atMillis, intent)
            }
        }
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, TazaPrayerWidgetReceiver::class.java)
            .setAction(ACTION_REFRESH)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
