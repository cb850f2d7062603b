/*
 * Runs a first-launch permission flow and a home-screen reminder for permissions still missing.
 * FirstOpenPermissions moves an integer stage through an intro dialog, a location request, a
 * notification request and an exact-alarm prompt. It stores a "started" flag so the flow begins
 * once per app data. Its effect re-runs when stage, the activity's intro visibility, its resume
 * counter or the loaded flag changes, and it launches a request only while the activity is resumed
 * and no request is pending. PermissionAssistance rechecks all three permissions on each resume
 * and shows one button for the first one missing.
 */
package com.lorsaro.tazaprayer

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy

/**
 * Only coarse location is checked, so a coarse-only grant counts as allowed even if fine location
 * was refused.
 */
private fun locationAllowed(activity: MainActivity) =
    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Below Android 12 exact alarms need no user grant, so this is true; from Android 12 on,
 * AlarmManager decides.
 */
private fun alarmsAllowed(activity: MainActivity) =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        activity.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

@Composable
fun FirstOpenPermissions(activity: MainActivity, language: UiLanguage, loaded: Boolean) {
    // remember keeps one preferences handle across recompositions instead of fetching it on every
    // pass.
    val preferences = remember {
        activity.getSharedPreferences("first_open_permissions", Context.MODE_PRIVATE)
    }
    // 0 = intro dialog, 1 = location, 2 = notifications, 3 = exact alarms, 4 = done
    var stage by rememberSaveable {
        // Once "started" is stored, a new composition begins at 4, so the intro never reappears
        // even if the user left mid-flow.
        mutableIntStateOf(if (preferences.getBoolean("started", false)) 4 else 0)
    }
    // Set just before a launcher fires and cleared in its callback. While it is true, the effect
    // and the alarm dialog stay idle, so the resume that follows a system permission dialog cannot
    // start a second request.
    var inFlight by rememberSaveable { mutableStateOf(false) }
    val location = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The granted map is ignored; the flow moves on to notifications whether or not location
        // was allowed.
        inFlight = false
        stage = 2
    }
    val notification =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The grant result is ignored here too; stage 3 follows either way.
            inFlight = false
            stage = 3
        }

    // Keying on resumeEpoch makes the effect check again when the activity returns to the
    // foreground, so a step skipped while paused gets another try.
    LaunchedEffect(
        stage,
        activity.introVisible,
        activity.resumeEpoch,
        loaded,
    ) {
        // Any failed condition exits without changing stage, and a later change to one of the keys
        // retries.
        if (!loaded || activity.introVisible || inFlight ||
            !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) return@LaunchedEffect
        // Stages 0, 3 and 4 do nothing here; the dialogs below handle 0 and 3.
        when (stage) {
            1 -> if (locationAllowed(activity)) {
                stage = 2
            } else {
                inFlight = true
                location.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ),
                )
            }

            // Before Android 13 notifications need no runtime grant, so the flow skips straight to
            // stage 3.
            2 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                inFlight = true
                notification.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                stage = 3
            }
        }
    }

    // The intro waits until data has loaded and the activity's intro is hidden, so two dialogs
    // never stack.
    if (loaded && !activity.introVisible && stage == 0) {
        // Both ways of declining store the flag with apply() and jump to 4. Continue uses commit()
        // and advances to 1 only if the write returns true, so a failed write leaves the dialog
        // showing.
        AlertDialog(
            onDismissRequest = {
                preferences.edit().putBoolean("started", true).apply()
                stage = 4
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (preferences.edit().putBoolean("started", true).commit()) stage = 1
                    },
                    modifier = Modifier.testTag("permissions_continue"),
                ) { Text(language.copy("Teruskan", "Continue")) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        preferences.edit().putBoolean("started", true).apply()
                        stage = 4
                    },
                ) { Text(language.copy("Nanti", "Not now")) }
            },
            title = { Text(language.copy("Sediakan waktu solat", "Set up prayer times")) },
            text = {
                Text(
                    language.copy(
                        "Benarkan lokasi untuk mencari waktu setempat dan notifikasi untuk azan. " +
                            "Anda masih boleh memilih lokasi secara manual.",
                        "Allow location for local prayer times and notifications for azan. You can " +
                            "still choose a location manually.",
                    ),
                )
            },
        )
    }

    // Waiting for !inFlight keeps this prompt hidden until any pending notification request has
    // returned.
    if (stage == 3 && !activity.introVisible && !inFlight) {
        if (alarmsAllowed(activity)) {
            // The stage change runs inside an effect rather than writing state directly during
            // composition.
            LaunchedEffect(Unit) { stage = 4 }
        } else {
            // Every button and dismissal sets stage to 4, so this prompt appears at most once.
            // Open settings sets it before calling requestAlarms.
            AlertDialog(
                onDismissRequest = { stage = 4 },
                confirmButton = {
                    TextButton(
                        onClick = {
                            stage = 4
                            activity.requestAlarms()
                        },
                        modifier = Modifier.testTag("permissions_exact_alarm"),
                    ) { Text(language.copy("Buka tetapan", "Open settings")) }
                },
                dismissButton = {
                    TextButton(onClick = { stage = 4 }) {
                        Text(language.copy("Nanti", "Not now"))
                    }
                },
                title = { Text(language.copy("Azan tepat waktu", "Azan on time")) },
                text = {
                    Text(
                        language.copy(
                            "Benarkan alarm tepat dalam Tetapan Android untuk menjadualkan azan.",
                            "Allow exact alarms in Android Settings to schedule azan.",
                        ),
                    )
                },
            )
        }
    }
}

@Composable
fun PermissionAssistance(activity: MainActivity, language: UiLanguage) {
    // Reading resumeEpoch as the remember key recomputes each check below when it changes, so
    // coming back from Settings refreshes the card.
    val refresh = activity.resumeEpoch
    val hasLocation = remember(refresh) { locationAllowed(activity) }
    val hasNotification = remember(refresh) {
        // Checks whether notifications are enabled for the app, which also catches a user who
        // turned them off in system settings.
        NotificationManagerCompat.from(activity).areNotificationsEnabled()
    }
    val hasAlarm = remember(refresh) { alarmsAllowed(activity) }
    // When all three are granted, the card is not drawn at all.
    if (hasLocation && hasNotification && hasAlarm) return
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("permission_assistance"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
            Text(
                language.copy("Lengkapkan kebenaran", "Complete permissions"),
                style = MaterialTheme.typography.labelMedium,
            )
            // Both this click handler and the label below test location, then notifications, then
            // alarms, so the text always matches the action.
            TextButton(
                onClick = {
                    when {
                        // Opens this app's details page in system settings, where the user can
                        // change location access directly.
                        !hasLocation -> activity.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.packageName),
                            ),
                        )

                        // Opens the notification settings for the package named in
                        // EXTRA_APP_PACKAGE.
                        !hasNotification -> activity.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName),
                        )

                        else -> activity.requestAlarms()
                    }
                },
                modifier = Modifier.testTag("home_permissions"),
            ) {
                // With only alarms missing, both when branches fall to else, so "Allow exact
                // alarms" pairs with requestAlarms.
                Text(
                    when {
                        !hasLocation -> language.copy("Benarkan lokasi", "Allow location")
                        !hasNotification -> language.copy(
                            "Benarkan notifikasi",
                            "Allow notifications",
                        )

                        else -> language.copy("Benarkan alarm tepat", "Allow exact alarms")
                    },
                )
            }
        }
    }
}
