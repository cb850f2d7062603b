/*
 * Handles the alarm broadcast for a scheduled azan by checking its action, decoding the occurrence
 * payload, logging diagnostics and asking the OS to start AzanService in the foreground with the
 * same raw payload. Only when decoding succeeds does it then run azan.reconcile on the graph's
 * coroutine scope, under goAsync, so later alarms are renewed. Failures are reported through
 * platformError. startScheduledService takes now as a parameter that defaults to the current
 * instant.
 */
package com.lorsaro.tazaprayer.platform.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorsaro.tazaprayer.prayerGraph
import com.lorsaro.tazaprayer.platform.audio.AzanService
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.launch

class AzanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action, or without an occurrence extra, are ignored.
        if (intent.action != NativeAzanCoordinator.FIRE) return
        val raw = intent.getStringExtra("occurrence") ?: return
        // An undecodable payload also skips reconciliation, but a rejected service start still
        // returns true, so reconcile runs anyway.
        if (!startScheduledService(context, raw)) return
        // goAsync keeps the broadcast alive until finish is called in the finally block, whether
        // reconcile succeeds or throws.
        val pending = goAsync()
        context.prayerGraph.scope.launch {
            try { context.prayerGraph.azan.reconcile() } catch (exception: Exception) { context.prayerGraph.platformError.value = "Alarm renewal failed: ${exception.javaClass.simpleName}" } finally { pending.finish() }
        }
    }

    companion object {
        // Returns false when the occurrence payload cannot be decoded.
        internal fun startScheduledService(context: Context, raw: String, now: Instant = Instant.now()): Boolean {
            // Any exception from decode becomes null, so the method returns false before anything
            // is logged.
            val occurrence = runCatching { NativeAzanCoordinator.decode(raw) }.getOrNull() ?: return false
            val identity = "${occurrence.zoneId}/${occurrence.localDate}/${occurrence.prayerId}"
            // Positive when the alarm arrives after its scheduled instant: scheduled 12:30:00 and
            // received 12:30:07 gives 7, while an early firing gives a negative value.
            val lateSeconds = Duration.between(occurrence.at, now).seconds
            SchedulerDiagnostics.record(context, "RECEIVER_FIRED $identity at=${occurrence.at} lateSeconds=$lateSeconds", mapOf(SchedulerDiagnostics.LAST_RECEIVER to "${occurrence.prayerId} occurrence=${occurrence.at} received=$now lateSeconds=$lateSeconds"), true)
            try {
                val serviceIntent = Intent(context, AzanService::class.java).putExtra("occurrence", raw)
                context.startForegroundService(serviceIntent)
                SchedulerDiagnostics.record(context, "SERVICE_START_REQUESTED $identity", mapOf(SchedulerDiagnostics.LAST_SERVICE_START to "${occurrence.prayerId} requested=$now result=REQUESTED"), true)
            } catch (exception: RuntimeException) {
                SchedulerDiagnostics.record(context, "SERVICE_START_REJECTED $identity ${exception.javaClass.simpleName}", mapOf(SchedulerDiagnostics.LAST_SERVICE_START to "${occurrence.prayerId} requested=$now result=REJECTED ${exception.javaClass.simpleName}"), true)
                context.prayerGraph.platformError.value = "OS rejected azan service: ${exception.javaClass.simpleName}"
            }
            return true
        }
    }
}
