/*
 * Hosts the Compose app in a full-screen box and, on a fresh launcher start where decorative
 * animations are allowed, overlays a brand intro that hides the app's accessibility semantics
 * until finishIntro runs. Widget taps arrive as intent extras and wait in pendingWidgetDestination
 * until the UI calls consumeWidgetDestination. Every resume and every notification permission
 * result raises resumeEpoch and reconciles azan and Friday reminder scheduling. Notification
 * requests fall back to system settings screens whenever the permission dialog cannot appear.
 */
package com.lorsaro.tazaprayer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.lorsaro.tazaprayer.core.designsystem.TazaBrandIntro
import com.lorsaro.tazaprayer.core.designsystem.TazaTheme
import com.lorsaro.tazaprayer.platform.audio.AzanService
import com.lorsaro.tazaprayer.platform.support.SupportApi
import com.lorsaro.tazaprayer.widget.WIDGET_PAGE_EXTRA
import com.lorsaro.tazaprayer.widget.WIDGET_TAB_EXTRA
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Compose-observed counter raised on every resume and after every notification permission
     * result, so any composable reading it recomposes at those points.
     */
    var resumeEpoch by mutableIntStateOf(0)
        private set

    /**
     * Elapsed-realtime timestamp of the last permission launch, compared against the result's
     * arrival time in the callback below.
     */
    private var notificationRequestedAt = 0L

    private val notificationPermission =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            // A denial arriving right after the request means no dialog was shown.
            if (!granted &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS,
                ) &&
                SystemClock.elapsedRealtime() - notificationRequestedAt < 1500
            ) {
                openNotificationSettings()
            }
            resumeEpoch++
            lifecycleScope.launch {
                prayerGraph.azan.reconcile(true)
                prayerGraph.fridayReminder.reconcile(true)
            }
        }

    var introVisible by mutableStateOf(false)
        private set
    var splashRemoved by mutableStateOf(false)
        private set
    /**
     * Tab and page from the last widget intent, with an empty page when that extra is absent; null
     * means nothing is pending.
     */
    var pendingWidgetDestination by mutableStateOf<Pair<String, String>?>(null)
        private set

    suspend fun submitCrashReport(
        name: String,
        email: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            SupportApi.sendCrashReport(
                name,
                email,
                CrashDiagnostics.report(this@MainActivity),
                "${publicAppVersion()} (${BuildConfig.VERSION_CODE})",
            )
        }
    }

    fun consumeWidgetDestination() {
        pendingWidgetDestination = null
    }

    private fun readWidgetDestination(intent: Intent?) {
        // An intent without the tab extra returns here and leaves any earlier pending destination
        // untouched.
        val tab = intent?.getStringExtra(WIDGET_TAB_EXTRA) ?: return
        pendingWidgetDestination =
            tab to (intent.getStringExtra(WIDGET_PAGE_EXTRA).orEmpty())
    }

    fun finishIntro() {
        introVisible = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        CrashDiagnostics.install(this)
        // The splash screen library needs installSplashScreen before super.onCreate.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // True only for a first start from the launcher icon with no data and no extras;
        // extras?.isEmpty != false holds when extras are null or empty, so a widget tap carrying a
        // tab extra never shows the intro.
        val coldLaunch =
            savedInstanceState == null &&
                intent.action == Intent.ACTION_MAIN &&
                intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                intent.data == null &&
                intent.extras?.isEmpty != false
        introVisible = coldLaunch && decorativeAnimationsAllowed(this)
        readWidgetDestination(intent)
        // Removing the splash view and flipping splashRemoved lets TazaBrandIntro know the system
        // splash is gone.
        splashScreen.setOnExitAnimationListener { provider ->
            provider.remove()
            splashRemoved = true
        }
        enableEdgeToEdge()
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        setContent {
            // Keyed on presentationStore so the flow is not rebuilt on recomposition; the null
            // initial value keeps the intro hidden until stored presentation data loads, and a
            // missing DARK entry defaults to dark.
            val presentation by remember(presentationStore) {
                presentationStore.data
            }.collectAsState(initial = null)
            val introDarkTheme = presentation?.get(DARK) ?: true

            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    modifier = if (introVisible) {
                        // Clears the app's semantics so accessibility services skip the content
                        // hidden under the intro.
                        Modifier.clearAndSetSemantics {}
                    } else {
                        Modifier
                    },
                ) {
                    IntegratedApp(this@MainActivity)
                }
                if (introVisible && presentation != null) {
                    TazaTheme(introDarkTheme) {
                        TazaBrandIntro(
                            splashRemoved,
                            introDarkTheme,
                            ::finishIntro,
                        )
                    }
                }
            }
            // While the intro shows, back closes the activity instead of reaching the app beneath.
            BackHandler(enabled = introVisible) { finish() }
        }
    }

    override fun onPause() {
        // Leaving the screen dismisses the intro, and any azan preview still playing is stopped.
        finishIntro()
        if (AzanService.previewActive) {
            stopService(Intent(this, AzanService::class.java))
        }
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one.
        setIntent(intent)
        readWidgetDestination(intent)
        finishIntro()
    }

    override fun onResume() {
        super.onResume()
        resumeEpoch++
        lifecycleScope.launch {
            runCatching { prayerGraph.azan.reconcile(true) }
                .onFailure { prayerGraph.platformError.value = it.message }
            runCatching { prayerGraph.fridayReminder.reconcile(true) }
                .onFailure { prayerGraph.platformError.value = it.message }
        }
    }

    fun requestNotifications() {
        // Below Android 13 there is no runtime permission, and an existing grant leaves nothing to
        // ask, so both cases go straight to the settings screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            openNotificationSettings()
            return
        }
        val preferences = getSharedPreferences(
            "notification_permission",
            MODE_PRIVATE,
        )
        // On a first request rationale is also false, so this stored flag separates a first
        // request from a later one where no dialog would be shown.
        val requestedBefore = preferences.getBoolean("requested", false)
        if (requestedBefore &&
            !shouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS,
            )
        ) {
            openNotificationSettings()
            return
        }
        // The flag and timestamp are set before launching so the result callback can measure how
        // fast a denial came back.
        preferences.edit().putBoolean("requested", true).apply()
        notificationRequestedAt = SystemClock.elapsedRealtime()
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun openNotificationSettings() {
        // Opens the app's notification settings; if that start throws, the general app details
        // screen for this package opens instead.
        runCatching {
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(
                        Settings.EXTRA_APP_PACKAGE,
                        packageName,
                    ),
            )
        }.onFailure {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"),
                ),
            )
        }
    }

    fun requestAlarms() {
        // Exact alarm permission exists only from Android 12; on older versions this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:$packageName"),
                ),
            )
        }
    }
}
