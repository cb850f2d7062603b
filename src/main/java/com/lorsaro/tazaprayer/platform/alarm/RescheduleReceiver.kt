/*
 * Handles system broadcasts that can invalidate scheduled alarms. Other actions are dropped, and
 * the event is logged to debug diagnostics. On boot, prayer notifications are restored
 * synchronously first; then azan and Friday reminders are re-armed in a coroutine. goAsync keeps
 * the broadcast open until both reconciles finish, and a failure in one is reported through
 * platformError without stopping the other.
 */
package com.lorsaro.tazaprayer.platform.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorsaro.tazaprayer.prayerGraph
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * Re-arms azan alarms and Friday reminders after boot, time or timezone
 * changes, package updates and exact-alarm permission changes.
 */
class RescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (!forcesRearm(action)) return
        val label = label(action)
        // sync commits this diagnostic write immediately instead of queuing it.
        SchedulerDiagnostics.record(
            context,
            event = "RESCHEDULE_BROADCAST $label",
            latest = mapOf(SchedulerDiagnostics.LAST_BROADCAST to "$label at=${Instant.now()}"),
            sync = true,
        )
        // Restore prayer notifications first, synchronously and outside the coroutine.
        if (action == Intent.ACTION_BOOT_COMPLETED) {
            // Failures are swallowed so the re-arm below still runs.
            runCatching { restorePrayerNotifications(context) }
        }
        // goAsync keeps the broadcast pending after onReceive returns; the finally block calls
        // finish once, whether or not the work throws.
        val pending = goAsync()
        // Run on the application-wide scope so the work can outlive this receiver.
        context.prayerGraph.scope.launch {
            try {
                // Azan runs before Friday, and each failure sets platformError to the exception's
                // class name. If both fail, the Friday message replaces the azan one.
                runCatching { context.prayerGraph.azan.reconcile(force = true) }.exceptionOrNull()
                    ?.let { context.prayerGraph.platformError.value = "Azan reschedule failed: ${it.javaClass.simpleName}" }
                runCatching { context.prayerGraph.fridayReminder.reconcile(forceRearm = true) }.exceptionOrNull()
                    ?.let { context.prayerGraph.platformError.value = "Friday reschedule failed: ${it.javaClass.simpleName}" }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        /** Android's exact-alarm permission state change broadcast. */
        const val EXACT_ALARM_PERMISSION_CHANGED =
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"

        /** Retires stale prayer notifications, then restores the remaining ones after boot. */
        fun restorePrayerNotifications(
            context: Context,
            now: Instant = Instant.now(),
        ): List<String> {
            // Retire and restore both use the same now instant, and the result is whatever
            // restoreAfterBoot returns.
            PrayerTimeNotifications.retireStale(context, now)
            return PrayerTimeNotifications.restoreAfterBoot(context, now)
        }

        fun forcesRearm(action: String): Boolean = action in setOf(
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED,
            EXACT_ALARM_PERMISSION_CHANGED,
        )

        /**
         * Maps known actions to short names for diagnostics; for example, ACTION_TIME_CHANGED
         * becomes TIME_SET, and unknown actions pass through unchanged.
         */
        fun label(action: String): String = when (action) {
            EXACT_ALARM_PERMISSION_CHANGED -> "EXACT_ALARM_PERMISSION_CHANGED"
            Intent.ACTION_TIMEZONE_CHANGED -> "TIMEZONE_CHANGED"
            Intent.ACTION_TIME_CHANGED -> "TIME_SET"
            Intent.ACTION_BOOT_COMPLETED -> "BOOT_COMPLETED"
            Intent.ACTION_MY_PACKAGE_REPLACED -> "MY_PACKAGE_REPLACED"
            else -> action
        }
    }
}
