/*
 * Receives the Friday reminder alarm and its preview broadcast, and posts the notification on the
 * graph's coroutine scope while goAsync keeps the broadcast open. Only the real alarm then calls
 * fridayReminder.reconcile(true) to arrange the next one, so a preview just shows the
 * notification.
 */
package com.lorsaro.tazaprayer.platform.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorsaro.tazaprayer.currentUiLanguage
import com.lorsaro.tazaprayer.prayerGraph
import kotlinx.coroutines.launch

internal class FridayReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_FIRE && intent.action != ACTION_PREVIEW) return
        val pending = goAsync()
        val appContext = context.applicationContext
        appContext.prayerGraph.scope.launch {
            try {
                // The Boolean result, which is false when permission is missing, is ignored, so
                // reconcile still runs.
                FridayReminderNotifier.post(appContext, currentUiLanguage(appContext))
                if (intent.action == ACTION_FIRE) {
                    appContext.prayerGraph.fridayReminder.reconcile(true)
                }
            } catch (exception: Exception) {
                appContext.prayerGraph.platformError.value = "Friday reminder failed: ${exception.javaClass.simpleName}"
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        internal const val ACTION_FIRE = "com.lorsaro.tazaprayer.FRIDAY_REMINDER"
        internal const val ACTION_PREVIEW = "com.lorsaro.tazaprayer.FRIDAY_REMINDER_PREVIEW"
    }
}
