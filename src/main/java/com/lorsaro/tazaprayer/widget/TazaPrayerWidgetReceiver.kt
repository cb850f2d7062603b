package com.lorsaro.tazaprayer.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Glance widget receiver. Refresh work is handed to [WidgetRefreshScheduler] in a
 * coroutine while the broadcast is kept alive through [goAsync].
 */
class TazaPrayerWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TazaPrayerWidget()
    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope, so later broadcasts can
     * still launch refreshes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        triggerRefresh(context)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        triggerRefresh(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // super handles the standard widget broadcasts first. These extra actions only add a
        // refresh.
        if (intent.action in RESCHEDULE_ACTIONS) {
            triggerRefresh(context)
        }
    }

    private fun triggerRefresh(context: Context) {
        // goAsync() must be called synchronously inside the receiver callback. It keeps the
        // broadcast alive until finish(). It is null once super.onUpdate has taken the broadcast.
        val pending = goAsync()
        // Application context, because the coroutine outlives this receiver call.
        val appContext = context.applicationContext
        scope.launch {
            // runCatching makes sure finish() is still reached when the refresh throws, so the
            // pending broadcast is always released.
            runCatching { WidgetRefreshScheduler.refreshAndReschedule(appContext) }
            pending?.finish()
        }
    }

    companion object {
        private val RESCHEDULE_ACTIONS = setOf(
            WidgetRefreshScheduler.ACTION_REFRESH,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_LOCALE_CHANGED,
        )
    }
}
