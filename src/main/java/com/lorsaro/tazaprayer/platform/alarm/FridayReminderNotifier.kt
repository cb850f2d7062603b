/*
 * Posts the Friday Jumu'ah reminder notification, with text in Malay or English picked through
 * UiLanguage.copy. It registers the channel on every call. On Android 13 and later it returns
 * false without posting when notification permission is missing, and it returns true after
 * notifying. Tapping the notification opens MainActivity and dismisses it.
 */
package com.lorsaro.tazaprayer.platform.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.lorsaro.tazaprayer.MainActivity
import com.lorsaro.tazaprayer.R
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy

internal object FridayReminderNotifier {
    const val CHANNEL = "friday_reminder_v1"
    /**
     * Because the id is fixed, each post replaces the previous Friday reminder instead of stacking
     * a new one.
     */
    const val NOTIFICATION_ID = 4901
    fun post(context: Context, language: UiLanguage): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not duplicate it and only updates its
        // name, so a language change is picked up here.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, language.copy("Peringatan Jumaat", "Friday reminders"), NotificationManager.IMPORTANCE_DEFAULT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        // Request code 4902 keeps this PendingIntent separate from any built with other codes for
        // the same activity Intent.
        val open = PendingIntent.getActivity(context, NOTIFICATION_ID + 1, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val title = language.copy("Peringatan Jumaat", "Friday reminder")
        val body = language.copy(
            "Bersiaplah lebih awal untuk solat Jumaat dan luangkan masa untuk beribadah.",
            "Prepare early for Jumu'ah and make time for prayer.",
        )
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_taza)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
        return true
    }
}
