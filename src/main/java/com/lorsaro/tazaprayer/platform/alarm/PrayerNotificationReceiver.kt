/*
 * Handles two broadcasts. One retires stale prayer notifications and schedules the next
 * retirement. The other handles a user dismissal: it records the dismissal, removes the
 * notification, logs it, and may stop the azan playback tied to that notification.
 */
package com.lorsaro.tazaprayer.platform.alarm

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorsaro.tazaprayer.platform.audio.AzanService

class PrayerNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            PrayerTimeNotifications.ACTION_RETIRE -> {
                PrayerTimeNotifications.retireStale(context)
                // The next retirement is scheduled after each run, so the retirement chain keeps
                // going.
                PrayerTimeNotifications.scheduleRetirement(context)
            }
            PrayerTimeNotifications.ACTION_DISMISSED -> {
                // A dismissal without a key is ignored entirely.
                val key = intent.getStringExtra(PrayerTimeNotifications.EXTRA_KEY) ?: return
                PrayerTimeNotifications.markDismissed(context, key)
                context.getSystemService(NotificationManager::class.java)
                    .cancel(PrayerTimeNotifications.notificationId(key))
                SchedulerDiagnostics.record(context, "PRAYER_NOTIFICATION_DISMISSED $key", sync = true)
                AzanService.trace("PRAYER_NOTIFICATION_DISMISSED")
                // Without a session extra, only the bookkeeping above runs and playback is left
                // alone.
                val session = intent.getStringExtra(AzanService.SESSION) ?: return
                // A stop request is sent only while a session is active. It carries the session id
                // and a "swipe" stop source.
                if (AzanService.sessionActive) {
                    // Any exception from startService is swallowed, so the receiver still returns
                    // normally.
                    runCatching {
                        context.startService(
                            Intent(context, AzanService::class.java)
                                .setAction(AzanService.STOP)
                                .putExtra(AzanService.SESSION, session)
                                .putExtra(AzanService.STOP_SOURCE, "swipe"),
                        )
                    }
                }
            }
        }
    }
}
