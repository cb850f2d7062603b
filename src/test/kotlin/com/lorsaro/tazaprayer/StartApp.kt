package com.lorsaro.tazaprayer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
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
 * MainActivity from the launcher intent, lets the intro finish, prints the texts on screen and saves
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
        try {
            val context = RuntimeEnvironment.getApplication()
            System.getProperty("zone", "WLY01").takeIf { it.isNotBlank() }?.let { zone ->
                runBlocking { context.prayerGraph.timetable.confirmSelection(zone) }
            }
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity::class.java)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            repeat(40) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
                Thread.sleep(25)
            }
            println("intro visible: ${activity.introVisible}")
            println("---- screen ----")
            screenTexts(activity.window.decorView).forEach(::println)
            println("----------------")
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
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
