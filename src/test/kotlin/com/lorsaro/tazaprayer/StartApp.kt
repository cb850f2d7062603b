package com.lorsaro.tazaprayer

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.view.PixelCopy
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.ESolatServer
import standin.PaymentBackend
import standin.SupportServer

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`; left out of the plain test run): starts the stand-ins,
 * points the app's settings at them, picks the zone given by -Dzone (WLY01) through the app's own controller, launches
 * MainActivity from the launcher intent (system animations off, so no intro), prints the texts on screen and saves
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val servers = listOf(
            "tazaprayer.esolat.origin" to ESolatServer.start(0),
            "tazaprayer.payment.origin" to PaymentBackend.start(0),
            "tazaprayer.support.origin" to SupportServer.start(0),
        )
        servers.forEach { (key, server) -> System.setProperty(key, "https://localhost:${server.address.port}") }
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        try {
            val context = RuntimeEnvironment.getApplication()
            // Robolectric draws every animation frame in software, minutes for the 3.8 s intro, so the start runs with
            // system animations off: the app then skips its animated intro (MainActivity's reduced-motion rule).
            Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
            System.getProperty("zone", "WLY01").takeIf { it.isNotBlank() }?.let { zone ->
                // Off the main thread, which keeps running for the work the selection posts to it.
                val selection = CoroutineScope(Dispatchers.IO).async { context.prayerGraph.timetable.confirmSelection(zone) }
                while (!selection.isCompleted) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(20)
                }
                runBlocking { selection.await() }
            }
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity::class.java)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            // Settle: the first frames, the zone's day read from the cache, the countdown's first ticks.
            repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            println("intro visible: ${activity.introVisible}")
            println("---- screen ----")
            screenTexts(activity.window.decorView).forEach(::println)
            println("----------------")
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            var copied: Int? = null
            PixelCopy.request(activity.window, bitmap, { copied = it }, Handler(Looper.getMainLooper()))
            while (copied == null) shadowOf(Looper.getMainLooper()).idle()
            val file = File("target/start-screen.png").absoluteFile
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved: $file")
        } finally {
            servers.forEach { it.second.stop(0) }
        }
    }

    private fun screenTexts(view: View): List<String> = when {
        view is RootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        ) + node.children.flatMap(::texts)
}
